/*
 * Moshi model of a mirror entry, holding a typed URL with its file size as a Double, an integer
 * weight and free-form metadata.
 */
package org.tordanor.tordanor.models.responses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MirrorResponse(
        @Json(name = "_id") var id: String,
        var type: String,
        var url: String,
        var fileSize: Double,
        var weight: Int,
        var metadata: Map<String, Any>?
)
