/*
 * Describes a tag with its title, canonizedTitle and optional details, with "_id" read into id.
 */
package org.tordanor.tordanor.models.responses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only description, type and metadata may be null in the JSON.
 */
@JsonClass(generateAdapter = true)
data class TagResponse(@Json(name = "_id") var id: String,
                         var title: String,
                         var description: String?,
                         var canonizedTitle: String,
                         var type: String?,
                         var metadata: Map<String, Any>?)
