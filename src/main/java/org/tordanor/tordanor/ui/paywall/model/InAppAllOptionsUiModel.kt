/*
 * Display state for a paywall that lists several subscriptions, with reviews, an image and a
 * redeem flag.
 */
package org.tordanor.tordanor.ui.paywall.model

import androidx.annotation.DrawableRes

data class InAppAllOptionsUiModel(
    @DrawableRes val imageResource: Int,
    val subscriptions: List<SubscriptionElement>,
    val reviews: List<Review>,
    val showRedeem: Boolean,
) : PaywallUiModel
