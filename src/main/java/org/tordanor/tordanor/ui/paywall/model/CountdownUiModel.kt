/*
 * Holds the display data for a countdown paywall screen: promo items, reviews, optional account
 * data and a redeem flag, plus a nested Subscription with preformatted price texts and both the
 * regular and trial products.
 */
package org.tordanor.tordanor.ui.paywall.model

import products.SubscriptionProduct

data class CountdownUiModel(
    val promoItems: List<PromoItem>,
    val subscription: Subscription,
    val accountData: AccountData?,
    val reviews: List<Review>,
    val showRedeem: Boolean
) : PaywallUiModel {
    data class Subscription(
        val price: String,
        val pricePeriod: String?,
        val periodText: String,
        val pricePerMonth: String?,
        val product: SubscriptionProduct,
        val trialProduct: SubscriptionProduct,
        val startTrialText: String,
        val startSubscriptionText: String,
        val noTrialDescription: String,
        val trialDescription: String
    )
}
