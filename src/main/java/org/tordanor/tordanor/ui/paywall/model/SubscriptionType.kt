/*
 * Plan kinds that SubscriptionBinding annotations use to tag subscription id fields.
 */
package org.tordanor.tordanor.ui.paywall.model

enum class SubscriptionType {
    COUNTDOWN,
    COUNTDOWN_TRIAL,
    VIDEO,
    VIDEO_TRIAL,
    VAHE,
    VAHE_TRIAL,
    IN_APP_OFFER,
    MONTHLY,
    ANNUAL,
    LIFETIME
}
