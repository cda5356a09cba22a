/*
 * Describes a subscriptions paywall as a Parcelable PaywallModel with annual and lifetime ids
 * tagged by SubscriptionBinding.
 */
package org.tordanor.tordanor.ui.paywall.model

import kotlinx.parcelize.Parcelize
import paywall.PaywallType
import paywall.SubscriptionBinding

@Parcelize
data class SubscriptionsPaywallModel(
        override val source: String,
        override val type: PaywallType? = null,
        override val analyticsName: String = "SubscriptionsPW",
        @SubscriptionBinding(type = SubscriptionType.ANNUAL)
        var annualSubscriptionId: String = "",
        @SubscriptionBinding(type = SubscriptionType.LIFETIME)
        var lifetimeSubscriptionId: String = ""
) : PaywallModel
