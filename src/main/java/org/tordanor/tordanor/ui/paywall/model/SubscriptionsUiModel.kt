/*
 * Holds what the subscriptions paywall screen shows: the current plan, an optional upgrade plan, a
 * plan label and an image resource.
 */
package org.tordanor.tordanor.ui.paywall.model

import text.UiText

data class SubscriptionsUiModel(val imageResource: Int,
                                val currentSubscription: SubscriptionElement,
                                val upgradeSubscription: SubscriptionElement?,
                                val currentPlanText: UiText) : PaywallUiModel
