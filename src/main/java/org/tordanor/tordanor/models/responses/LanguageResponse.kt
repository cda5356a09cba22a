/*
 * Read-only Moshi model of a language, with an optional linked ContentResponse and an optional
 * screener string.
 */
package org.tordanor.tordanor.models.responses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LanguageResponse(
        @Json(name = "_id") val id: String,
        val identifier: String,
        val languageCode: String,
        val name: String,
        val content: ContentResponse?,
        val screener: String?
)
