/*
 * Maps a JSON object with four numeric members, x, y, width and height, to and from a Frame, and
 * all four are required. One float adapter is shared by all four members. Unknown members are
 * skipped, and a repeated member keeps its last value.
 */
package org.tordanor.tordanor.commonui.manager.personalisedVideo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** Generated JsonAdapter for [Frame] */
class FrameJsonAdapter(moshi: Moshi) : JsonAdapter<Frame>() {
  private val options: JsonReader.Options = JsonReader.Options.of("x", "y",
      "width", "height")

  /**
   * The name x passed here only labels this lookup; the same adapter also serves y, width and
   * height.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java,
      emptySet(), "x")

  /**
   * Members may come in any order: {"height":50,"x":1.5,"width":100,"y":2} yields Frame(x=1.5,
   * y=2.0, width=100.0, height=50.0).
   */
  override fun fromJson(reader: JsonReader): Frame {
    reader.beginObject()
    var x: Float? = null
    var y: Float? = null
    var width: Float? = null
    var height: Float? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> x = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x", "x", reader)
        1 -> y = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y", "y", reader)
        2 -> width = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("width", "width",
            reader)
        3 -> height = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("height", "height",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Frame(
        x = x ?: throw Util.missingProperty("x", "x", reader),
        y = y ?: throw Util.missingProperty("y", "y", reader),
        width = width ?: throw Util.missingProperty("width", "width", reader),
        height = height ?: throw Util.missingProperty("height", "height", reader)
    )
  }

  /**
   * Writing always uses the order x, y, width, height, whatever order the object was read in.
   */
  override fun toJson(writer: JsonWriter, value_: Frame?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("x")
    floatAdapter.toJson(writer, value_.x)
    writer.name("y")
    floatAdapter.toJson(writer, value_.y)
    writer.name("width")
    floatAdapter.toJson(writer, value_.width)
    writer.name("height")
    floatAdapter.toJson(writer, value_.height)
    writer.endObject()
  }

  /**
   * The capacity of 27 is 21 prefix characters, plus 5 for Frame and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Frame").append(')') }
}
