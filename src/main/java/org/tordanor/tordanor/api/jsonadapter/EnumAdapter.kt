package org.tordanor.tordanor.api.jsonadapter

import enums.EnumValue
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

inline fun <reified T : Enum<T>> createEnumJsonAdapter(): JsonAdapter<T> = object : JsonAdapter<T>() {

  // Reads by constant name, so the JSON string must match exactly; an unknown name throws
  // IllegalArgumentException.
  @FromJson
  override fun fromJson(reader: JsonReader): T? {
    return if (reader.peek() != JsonReader.Token.NULL) {
      enumValueOf<T>(reader.nextString())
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
