// Part of the RevenueCat stand-in (see com.revenuecat.purchases.Purchases).
package com.revenuecat.purchases.ui.revenuecatui.utils

/** Resumes a purchase that the paywall held back, or drops it. */
fun interface Resumable {
    operator fun invoke(shouldProceed: Boolean)
}
