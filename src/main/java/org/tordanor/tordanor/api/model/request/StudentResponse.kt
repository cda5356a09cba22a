/*
 * Student record data contract whose Moshi adapter is generated. Only applicationStudentId is
 * required: if it is missing or null, parsing fails, while an absent field of any other kind takes
 * its default. birthDate needs a ZonedDateTime adapter on the Moshi instance, but created and
 * updated stay raw strings.
 */
package org.tordanor.tordanor.api.model.request

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.ZonedDateTime

@Keep
@JsonClass(generateAdapter = true)
data class StudentResponse(
        @Json(name = "_id") val id: String? = null,
        val applicationStudentId: String,
        val nickname: String? = null,
        val firstName: String? = null,
        val lastName: String? = null,
        val avatar: String? = null,
        val birthDate: ZonedDateTime? = null,
        val favorites: List<String>? = null,
        val archived: Boolean = false,
        val diagnose: String? = null,
        val gender: String? = null,
        val multilingual: String? = null,
        val owner: String? = null,
        val ownerType: String? = null,
        val product: String? = null,
        val created: String? = null,
        val updated: String? = null,
        val metadata: Map<String, Any>? = null
        )
