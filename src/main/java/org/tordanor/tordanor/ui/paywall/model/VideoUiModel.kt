/*
 * Collects what a video paywall screen shows: the video, promo items, reviews, optional account
 * data, a redeem-visibility flag, and one Subscription.
 */
package org.tordanor.tordanor.ui.paywall.model

import media.VideoResource

import billing.SubscriptionProduct

data class VideoUiModel(
    val videoResource: VideoResource,
    val promoItems: List<PromoItem>,
    val subscription: Subscription,
    val accountData: AccountData?,

    val reviews: List<Review>,

    val showRedeem: Boolean,
) : PaywallUiModel {

    /**
     * Pairs a regular product with a trial product and holds the texts for each. pricePeriod and
     * pricePerMonth may be null, but periodText may not.
     */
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
        val trialDescription: String,
    )
}
