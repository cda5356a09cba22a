/*
 * Pairs a drawable resource with a title and text for one promo entry.
 */
package org.tordanor.tordanor.ui.paywall.model

import androidx.annotation.DrawableRes

data class PromoItem(@DrawableRes val imageResource: Int, val title: String, val text: String)
