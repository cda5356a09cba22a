/*
 * Holds one exercise progress record keyed by content, student and session ids, decoded by
 * ExerciseProgressResponseJsonAdapter; only metadata may be absent, and it defaults to null.
 */
package org.tordanor.tordanor.ui.autoplay.progress

import com.squareup.moshi.JsonClass
import java.time.ZonedDateTime
import progresstype.ExerciseProgressType

@JsonClass(generateAdapter = true)
data class ExerciseProgressResponse(
    val contentId: String,
    val studentId: String,
    val sessionId: String,
    val type: ExerciseProgressType,
    val contentType: String,
    val dateTime: ZonedDateTime,
    val metadata: Map<String, Any?>? = null
)
