/*
 * Moshi adapter that maps LocalDateTime to and from ISO date-time text without an offset. Input
 * with an offset throws DateTimeParseException, and fractional seconds are written only when
 * nonzero.
 */
package org.tordanor.tordanor.api.jsonadapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class LocalDateTimeAdapter {

  companion object {
    private val formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
  }

  @FromJson
  fun fromJson(value: String): LocalDateTime {
    return LocalDateTime.from(formatter.parse(value))
  }

  @ToJson
  fun toJson(value: LocalDateTime): String {
    return formatter.format(value)
  }
}
