/*
 * Holds one testimonial: its author, an image resource and its text.
 */
package org.tordanor.tordanor.ui.paywall.model

data class Testimonial(val author: String, val imageResource: Int, val text: String)
