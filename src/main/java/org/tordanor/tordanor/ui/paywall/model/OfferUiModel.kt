/*
 * Display data for a single-offer paywall: image, texts, optional discount, yearly and monthly
 * price strings, product, offer and a redeem flag.
 */
package org.tordanor.tordanor.ui.paywall.model

import androidx.annotation.DrawableRes
import offers.InAppOffer
import products.SubscriptionProduct

data class OfferUiModel(
    @DrawableRes val imageResource: Int,
    val title: String,
    val text: String,
    val discount: String?,
    val priceYear: String,
    val priceMonth: String,
    val product: SubscriptionProduct,
    val inAppOffer: InAppOffer,
    val showRedeem: Boolean
) : PaywallUiModel
