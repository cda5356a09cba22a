/*
 * Gathers what a review-style paywall section displays: its texts and prices, optional account
 * data, testimonials and the subscription product.
 */
package org.tordanor.tordanor.ui.paywall.model

import billing.SubscriptionProduct

data class VaheReviewModel(
        val title: String,
        val subtitle: String,
        val text: String,
        val switchText: String,
        val priceShort: String,
        val priceDescription: String,
        val continueText: String,
        val disclaimer: String,
        val accountData: AccountData?,
        val testimonials: List<Testimonial>,
        val subscription: SubscriptionProduct
)
