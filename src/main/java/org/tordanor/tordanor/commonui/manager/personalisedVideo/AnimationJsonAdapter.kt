/*
 * Converts between an Animation and a JSON object whose one member, type, is a required string; a
 * missing or null type fails, and any other member is skipped.
 */
package org.tordanor.tordanor.commonui.manager.personalisedVideo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** Generated JsonAdapter for [Animation] */
class AnimationJsonAdapter(moshi: Moshi) : JsonAdapter<Animation>() {
  /**
   * Index 0 of this table is type, so selectName returns 0 for that name and -1 for every other
   * name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "type")

  override fun fromJson(reader: JsonReader): Animation {
    reader.beginObject()
    var type: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // If type appears twice, the last value wins, because each match overwrites the variable.
        0 -> type = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("type", "type", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Animation(
        type = type ?: throw Util.missingProperty("type", "type", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Animation?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.endObject()
  }

  /**
   * The capacity of 31 is the exact result length: 21 characters for the prefix, 9 for Animation
   * and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("Animation").append(')')
  }
}
