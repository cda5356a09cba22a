/*
 * Describes one plan shown on a paywall: display texts, its billing product, and an optional
 * disclaimer, featured flag and benefits.
 */
package org.tordanor.tordanor.ui.paywall.model

import benefits.Benefit
import billing.SubscriptionProduct

data class SubscriptionElement(
    var name: String,
    val priceText: String,
    val periodText: String,
    val product: SubscriptionProduct,
    val disclaimer: String? = null,
    val featured: Boolean = false,
    val benefits: List<Benefit> = emptyList()
)
