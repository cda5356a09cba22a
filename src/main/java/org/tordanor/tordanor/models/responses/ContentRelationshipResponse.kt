/*
 * Moshi-parsed typed link between two content items, where sourceId and targetId are required but
 * the embedded source and target objects may be null.
 */
package org.tordanor.tordanor.models.responses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContentRelationshipResponse(
        @Json(name = "_id") var id: String,
        var type: String,
        var source: ContentResponse?,
        var target: ContentResponse?,
        var order: Int?,
        var sourceId: String,
        var targetId: String,
        var metadata: Map<String, Any>?
)
