/*
 * Describes a soft-lock paywall as a Parcelable PaywallModel with its source, paywall type,
 * analytics name and one subscription id for each tagged plan.
 */
package org.tordanor.tordanor.ui.paywall.model

import kotlinx.parcelize.Parcelize
import paywall.PaywallType
import paywall.SubscriptionBinding

@Parcelize
data class SoftLockPaywallModel(
        override val source: String,
        override val type: PaywallType = PaywallType.SOFT_LOCK,
        override val analyticsName: String = "newBenefitsNativePW",
        @SubscriptionBinding(type = SubscriptionType.MONTHLY)
        var monthlySubscriptionId: String = "",
        @SubscriptionBinding(type = SubscriptionType.ANNUAL)
        var annualSubscriptionId: String = "",
        @SubscriptionBinding(type = SubscriptionType.LIFETIME)
        var lifetimeSubscriptionId: String = ""
) : PaywallModel
