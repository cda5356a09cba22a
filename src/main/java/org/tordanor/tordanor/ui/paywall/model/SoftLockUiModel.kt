/*
 * Holds what a soft-lock paywall screen renders; accountData may be null.
 */
package org.tordanor.tordanor.ui.paywall.model

data class SoftLockUiModel(
    val imageResource: Int,
    val subscriptions: List<SubscriptionElement>,
    val showRedeem: Boolean,
    val accountData: AccountData?
) : PaywallUiModel
