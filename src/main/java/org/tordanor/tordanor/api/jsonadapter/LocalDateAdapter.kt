/*
 * Moshi adapter that maps LocalDate to and from ISO year-month-day text. Any extra time or offset
 * text makes parsing throw DateTimeParseException.
 */
package org.tordanor.tordanor.api.jsonadapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class LocalDateAdapter {

  companion object {
    private val formatter = DateTimeFormatter.ISO_LOCAL_DATE
  }

  @FromJson
  fun fromJson(value: String): LocalDate {
    return LocalDate.from(formatter.parse(value))
  }

  @ToJson
  fun toJson(value: LocalDate): String {
    return formatter.format(value)
  }
}
