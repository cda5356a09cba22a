/*
 * Joins a video model and a review model into one paywall UI model.
 */
package org.tordanor.tordanor.ui.paywall.model

data class VaheUiModel(val videoModel: VaheVideoModel,
                       val reviewModel: VaheReviewModel) : PaywallUiModel
