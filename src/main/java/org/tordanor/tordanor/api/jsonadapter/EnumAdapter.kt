package org.tordanor.tordanor.api.jsonadapter

import enums.EnumValue
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

inline fun <reified T : Enum<T>> createEnumJsonAdapter(): JsonAdapter<T> = object : JsonAdapter<T>() {

  // Reads by EnumValue.value, the form toJson writes, so the JSON string must match exactly; an
  // unknown value throws IllegalArgumentException.
  @FromJson
  override fun fromJson(reader: JsonReader): T? {
    return if (reader.peek() != JsonReader.Token.NULL) {
      val value = reader.nextString()
      enumValues<T>().firstOrNull { (it as EnumValue).value == value }
        ?: throw IllegalArgumentException("No enum constant with value $value")
    } else {
      reader.nextNull()
    }
  }

  // Writes EnumValue.value, so T must implement EnumValue or this throws ClassCastException.
  @ToJson
  override fun toJson(writer: JsonWriter, value: T?) {
    writer.value(if (value != null) (value as EnumValue).value else null)
  }
}
