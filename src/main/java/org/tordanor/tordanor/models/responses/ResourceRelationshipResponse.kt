/*
 * Describes a link from a source to a target resource, embedding the target's full
 * ResourceResponse alongside its targetId.
 */
package org.tordanor.tordanor.models.responses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Parsing target recurses into the ResourceResponse adapter; deleted and metadata may be null.
 */
@JsonClass(generateAdapter = true)
data class ResourceRelationshipResponse(@Json(name = "_id") var id: String,
                                          var type: String,
                                          var target: ResourceResponse,
                                          var deleted: Boolean?,
                                          var sourceId: String,
                                          var targetId: String,
                                          var metadata: Map<String, Any>?)
