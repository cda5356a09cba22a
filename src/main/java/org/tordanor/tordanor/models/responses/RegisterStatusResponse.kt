/*
 * Moshi model of a registration reply, and parsing fails unless the JSON carries a non-null
 * authorization object, status and message.
 */
package org.tordanor.tordanor.models.responses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.tordanor.tordanor.models.AccountAuthorization

@JsonClass(generateAdapter = true)
data class RegisterStatusResponse(
        @Json(name = "authorization") val accountAuthorization: AccountAuthorization,
        val status: String,
        val message: String
)
