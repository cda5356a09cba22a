/*
 * Converts ExerciseProgressResponse to and from JSON with Moshi, passing each field to an adapter
 * for its type. fromJson walks the object keys through options and fills one local per field. It
 * throws if a required field is null or missing, skips unknown keys, and keeps the last value of a
 * repeated key. mask0 records whether metadata appeared, which decides between the plain
 * constructor and a reflective default-argument constructor cached in constructorRef. toJson
 * writes all seven fields in declaration order.
 */
package org.tordanor.tordanor.ui.autoplay.progress

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.ZonedDateTime
import progresstype.ExerciseProgressType

class ExerciseProgressResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ExerciseProgressResponse>() {
  /**
   * The position of each name here is the index selectName returns, so the order must match the
   * when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("contentId", "studentId",
      "sessionId", "type", "contentType", "dateTime", "metadata")

  /**
   * This one String adapter serves contentId, studentId, sessionId and contentType.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "contentId")

  private val typeAdapter: JsonAdapter<ExerciseProgressType> =
      moshi.adapter(ExerciseProgressType::class.java, emptySet(), "type")

  private val dateTimeAdapter: JsonAdapter<ZonedDateTime> = moshi.adapter(ZonedDateTime::class.java,
      emptySet(), "dateTime")

  private val metadataAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(Types.newParameterizedType(
      Map::class.java, String::class.java, Any::class.java), emptySet(), "metadata")

  /**
   * Volatile so a constructor looked up on one thread is seen by others; first calls that run at
   * the same time may each look it up, which only repeats work.
   */
  @Volatile
  private var constructorRef: Constructor<ExerciseProgressResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(" + "ExerciseProgressResponse" + ")"

  override fun fromJson(reader: JsonReader): ExerciseProgressResponse {
    var contentId: String? = null
    var studentId: String? = null
    var sessionId: String? = null
    var type: ExerciseProgressType? = null
    var contentType: String? = null
    var dateTime: ZonedDateTime? = null
    var metadata: Map<String, Any?>? = null
    // Starts with every bit set, meaning every parameter takes its default; clearing bit 6 (0x40),
    // the index of the metadata parameter, marks metadata as supplied.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A JSON null for a required field throws at once, while a missing field is only detected
      // after endObject.
      when (reader.selectName(options)) {
        0 -> contentId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentId",
            "contentId", reader)
        1 -> studentId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("studentId",
            "studentId", reader)
        2 -> sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
            "sessionId", reader)
        3 -> type = typeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        4 -> contentType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentType",
            "contentType", reader)
        5 -> dateTime = dateTimeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dateTime",
            "dateTime", reader)
        6 -> {
          metadata = metadataAdapter.fromJson(reader)
          // -1 and 0xffffffbf gives 0xffffffbf, so mask0 can only be -1 or this value; a JSON null
          // for metadata still clears the bit.
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equal means metadata was present, so the ordinary constructor takes every argument without
    // reflection.
    if (mask0 == 0xffffffbf.toInt()) {
      return ExerciseProgressResponse(
          contentId = contentId ?: throw Util.missingProperty("contentId", "contentId", reader),
          studentId = studentId ?: throw Util.missingProperty("studentId", "studentId", reader),
          sessionId = sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader),
          type = type ?: throw Util.missingProperty("type", "type", reader),
          contentType = contentType ?: throw Util.missingProperty("contentType", "contentType",
              reader),
          dateTime = dateTime ?: throw Util.missingProperty("dateTime", "dateTime", reader),
          metadata = metadata
      )
    } else {
      // Metadata was absent, so mask0 is still -1. The synthetic constructor takes the seven
      // fields, the mask and a marker, and bit 6 makes it use the declared default null.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ExerciseProgressResponse> =
          this.constructorRef ?: ExerciseProgressResponse::class.java.getDeclaredConstructor(
              String::class.java,
              String::class.java,
              String::class.java,
              ExerciseProgressType::class.java,
              String::class.java,
              ZonedDateTime::class.java,
              Map::class.java,
              Integer.TYPE,
              Util.DEFAULT_CONSTRUCTOR_MARKER
          ).also { this.constructorRef = it }
      // The trailing null fills the DefaultConstructorMarker slot, which only serves to make the
      // signature distinct.
      return localConstructor.newInstance(
          contentId ?: throw Util.missingProperty("contentId", "contentId", reader),
          studentId ?: throw Util.missingProperty("studentId", "studentId", reader),
          sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader),
          type ?: throw Util.missingProperty("type", "type", reader),
          contentType ?: throw Util.missingProperty("contentType", "contentType", reader),
          dateTime ?: throw Util.missingProperty("dateTime", "dateTime", reader),
          metadata,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ExerciseProgressResponse?) {
    // Because this adapter is not null-safe, writing a null response is rejected instead of
    // producing JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("contentId")
    stringAdapter.toJson(writer, value_.contentId)
    writer.name("studentId")
    stringAdapter.toJson(writer, value_.studentId)
    writer.name("sessionId")
    stringAdapter.toJson(writer, value_.sessionId)
    writer.name("type")
    typeAdapter.toJson(writer, value_.type)
    writer.name("contentType")
    stringAdapter.toJson(writer, value_.contentType)
    writer.name("dateTime")
    dateTimeAdapter.toJson(writer, value_.dateTime)
    // The metadata name is written even when its value is null.
    writer.name("metadata")
    metadataAdapter.toJson(writer, value_.metadata)
    writer.endObject()
  }
}
