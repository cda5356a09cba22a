/*
 * Wraps a single VideoResource in a data class with value equality and copy.
 */
package org.tordanor.tordanor.ui.paywall.model

import media.VideoResource

data class VaheVideoModel(
    val videoResource: VideoResource
)
