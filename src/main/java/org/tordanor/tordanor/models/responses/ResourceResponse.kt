/*
 * Describes a stored resource, its data and mirrors, reading the JSON key "_id" into id.
 */
package org.tordanor.tordanor.models.responses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * Metadata values decode generically, so a JSON 3 arrives as the Double 3.0.
 */
@JsonClass(generateAdapter = true)
data class ResourceResponse(@Json(name = "_id") var id: String,
                              var data: String,
                              var fileMirrors: List<MirrorResponse>,
                              var mimetype: String?,
                              var size: Double?,
                              var modifiedAt: Date?,
                              var metadata: Map<String, Any>?)
