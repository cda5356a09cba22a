/*
 * Moshi adapter that reads and writes ZonedDateTime as ISO offset date-time text. Only the offset
 * is written, so a region zone becomes a fixed offset after a round trip.
 */
package org.tordanor.tordanor.api.jsonadapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class ZonedDateTimeAdapter {

  companion object {
    private val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    /**
     * Lets other code format with the same offset pattern.
     */
    fun getFormatter(): DateTimeFormatter {
      return formatter
    }
  }

  @FromJson
  fun fromJson(value: String): ZonedDateTime {
    return ZonedDateTime.from(formatter.parse(value))
  }

  @ToJson
  fun toJson(value: ZonedDateTime): String {
    return formatter.format(value)
  }


}
