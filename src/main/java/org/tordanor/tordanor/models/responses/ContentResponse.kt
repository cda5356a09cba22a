/*
 * Moshi-parsed content item whose JSON _id maps to id. Relationship entries can embed further
 * ContentResponse objects, so one response can nest content several levels deep.
 */
package org.tordanor.tordanor.models.responses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContentResponse(
        @Json(name = "_id") var id: String,
        var identifier: String,
        var title: String?,
        var type: String,
        var tags: List<TagResponse>?,
        var contentRelationships: List<ContentRelationshipResponse>?,
        var resourceRelationships: List<ResourceRelationshipResponse>?,
        var metadata: Map<String, Any>?
)
