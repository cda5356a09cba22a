/*
 * Converts a Marker to and from a JSON object with four required members. timestamp, rotation and
 * alpha share one float adapter, while the nested frame is handed to the adapter that the supplied
 * Moshi returns for Frame. Reading accepts members in any order, skips unknown names and fails as
 * soon as a member is null. After the loop, it fails on the first missing member in the order
 * timestamp, frame, rotation, alpha.
 */
package org.tordanor.tordanor.commonui.manager.personalisedVideo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** Generated JsonAdapter for [Marker] */
class MarkerJsonAdapter(moshi: Moshi) : JsonAdapter<Marker>() {
  private val options: JsonReader.Options = JsonReader.Options.of("timestamp",
      "frame", "rotation", "alpha")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java,
      emptySet(), "timestamp")

  /**
   * The nested frame object is read and written wholly by this adapter, so any checks it makes on
   * its own members also apply inside a Marker.
   */
  private val frameAdapter: JsonAdapter<Frame> = moshi.adapter(Frame::class.java, emptySet(),
      "frame")

  override fun fromJson(reader: JsonReader): Marker {
    reader.beginObject()
    var timestamp: Float? = null
    var frame: Frame? = null
    var rotation: Float? = null
    var alpha: Float? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> timestamp = floatAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("timestamp", "timestamp", reader)
        1 -> frame = frameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("frame", "frame",
            reader)
        2 -> rotation = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rotation",
            "rotation", reader)
        3 -> alpha = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alpha", "alpha",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, an object with timestamp 0.5 and a frame but no rotation or alpha fails naming
    // rotation, the first missing member in that order.
    return Marker(
        timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
        frame = frame ?: throw Util.missingProperty("frame", "frame", reader),
        rotation = rotation ?: throw Util.missingProperty("rotation", "rotation", reader),
        alpha = alpha ?: throw Util.missingProperty("alpha", "alpha", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Marker?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("timestamp")
    floatAdapter.toJson(writer, value_.timestamp)
    writer.name("frame")
    frameAdapter.toJson(writer, value_.frame)
    writer.name("rotation")
    floatAdapter.toJson(writer, value_.rotation)
    writer.name("alpha")
    floatAdapter.toJson(writer, value_.alpha)
    writer.endObject()
  }

  /**
   * The capacity of 28 is 21 prefix characters, plus 6 for Marker and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Marker").append(')') }
}
