/*
 * Holds one review's text, an optional subtitle, a rating and an order value.
 */
package org.tordanor.tordanor.ui.paywall.model

data class Review(
    val text: String,
    val subtitle: String?,
    val rating: Int,
    val order: Int
)
