/*
 * Holds one session-level progress record for a student and session, decoded by
 * SessionProgressResponseJsonAdapter; only metadata is optional, and it defaults to null.
 */
package org.tordanor.tordanor.ui.autoplay.progress

import com.squareup.moshi.JsonClass
import java.time.ZonedDateTime
import progresstype.SessionProgressType

@JsonClass(generateAdapter = true)
data class SessionProgressResponse(
    val studentId: String,
    val sessionId: String,
    val type: SessionProgressType,
    val dateTime: ZonedDateTime,
    val metadata: Map<String, Any?>? = null
)
