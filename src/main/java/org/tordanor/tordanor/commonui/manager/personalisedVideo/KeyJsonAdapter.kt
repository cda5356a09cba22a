/*
 * Converts a Key to and from JSON, where start is a required Marker and end and animation may be
 * absent or null. Marker and Animation values go to adapters from the supplied Moshi, resolved
 * once when this adapter is built.
 */
package org.tordanor.tordanor.commonui.manager.personalisedVideo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** Generated JsonAdapter for [Key] */
class KeyJsonAdapter(moshi: Moshi) : JsonAdapter<Key>() {
  private val options: JsonReader.Options = JsonReader.Options.of("start", "end",
      "animation")

  private val markerAdapter: JsonAdapter<Marker> = moshi.adapter(Marker::class.java, emptySet(),
      "start")

  /**
   * This is the same lookup as markerAdapter; only the declared nullability differs, which lets
   * fromJson keep a null result instead of throwing.
   */
  private val nullableMarkerAdapter: JsonAdapter<Marker?> = moshi.adapter(Marker::class.java,
      emptySet(), "end")

  private val nullableAnimationAdapter: JsonAdapter<Animation?> =
      moshi.adapter(Animation::class.java, emptySet(), "animation")

  override fun fromJson(reader: JsonReader): Key {
    reader.beginObject()
    var start: Marker? = null
    var end: Marker? = null
    var animation: Animation? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> start = markerAdapter.fromJson(reader) ?: throw Util.unexpectedNull("start", "start",
            reader)
        // There is no null check here, so an explicit null and an absent end both leave end as
        // null.
        1 -> end = nullableMarkerAdapter.fromJson(reader)
        2 -> animation = nullableAnimationAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only start is checked, so an object holding just start gives a Key whose end and animation
    // are both null.
    return Key(
        start = start ?: throw Util.missingProperty("start", "start", reader),
        end = end,
        animation = animation
    )
  }

  override fun toJson(writer: JsonWriter, value_: Key?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("start")
    markerAdapter.toJson(writer, value_.start)
    // The end and animation names are always written, even when their values are null, which is
    // why their values go through the nullable adapters.
    writer.name("end")
    nullableMarkerAdapter.toJson(writer, value_.end)
    writer.name("animation")
    nullableAnimationAdapter.toJson(writer, value_.animation)
    writer.endObject()
  }

  override fun toString(): String = buildString(25) {
      append("GeneratedJsonAdapter(").append("Key").append(')') }
}
