// Part of the RevenueCat stand-in (see Purchases).
package com.revenuecat.purchases.models

class StoreTransaction(val productId: String)
