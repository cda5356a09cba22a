/*
 * Bundles a timestamp, a Frame, a rotation and an alpha, all required.
 */
package org.tordanor.tordanor.commonui.manager.personalisedVideo

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Marker(
        val timestamp: Float,
        val frame: Frame,
        val rotation: Float,
        val alpha: Float
)
