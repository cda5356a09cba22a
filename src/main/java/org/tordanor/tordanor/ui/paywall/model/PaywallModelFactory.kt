/*
 * Builds a PaywallModel from a source string, from an in-app offer, or as a subscription paywall.
 */
package org.tordanor.tordanor.ui.paywall.model

import offers.InAppOffer

interface PaywallModelFactory {

    fun getPaywall(source: String): PaywallModel

    fun getOffer(inAppOffer: InAppOffer): PaywallModel

    fun getSubscription(source: String): PaywallModel
}
