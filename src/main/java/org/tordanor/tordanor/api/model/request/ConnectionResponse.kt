package org.tordanor.tordanor.api.model.request

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.ZonedDateTime

/**
 * Response Data contracts
 */
@Keep
@JsonClass(generateAdapter = true)
data class ConnectionResponse(
        @Json(name = "_id") val id: String,
        val proStudent: String,
        val active: Boolean,
        val code: String,
        val student: String,
        val proUser: String,
        val createdAt: ZonedDateTime?,
        val updatedAt: ZonedDateTime?,
        val metadata: Map<String, Any>?)
