/*
 * Converts SessionProgressResponse to and from JSON with Moshi, passing each of the five fields to
 * an adapter for its type. fromJson reads keys through options into locals, throws on a null or
 * missing required field, and skips unknown keys. It uses mask0 to choose between the plain
 * constructor and a cached reflective default-argument constructor. toJson writes the fields in
 * declaration order.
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
import progresstype.SessionProgressType

class SessionProgressResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SessionProgressResponse>() {
  /**
   * The index order here must match the when branches in fromJson, because selectName returns the
   * position of the matched name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("studentId", "sessionId", "type",
      "dateTime", "metadata")

  /**
   * This one String adapter serves both studentId and sessionId.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "studentId")

  private val typeAdapter: JsonAdapter<SessionProgressType> =
      moshi.adapter(SessionProgressType::class.java, emptySet(), "type")

  private val dateTimeAdapter: JsonAdapter<ZonedDateTime> = moshi.adapter(ZonedDateTime::class.java,
      emptySet(), "dateTime")

  private val metadataAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(Types.newParameterizedType(
      Map::class.java, String::class.java, Any::class.java), emptySet(), "metadata")

  /**
   * Filled on the first response without metadata and reused afterwards.
   */
  @Volatile
  private var constructorRef: Constructor<SessionProgressResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(" + "SessionProgressResponse" + ")"

  override fun fromJson(reader: JsonReader): SessionProgressResponse {
    var studentId: String? = null
    var sessionId: String? = null
    var type: SessionProgressType? = null
    var dateTime: ZonedDateTime? = null
    var metadata: Map<String, Any?>? = null
    // Metadata is parameter index 4, so its bit is 0x10; -1 and 0xffffffef leaves 0xffffffef, the
    // only other value mask0 can take.
    var mask0 = -1
    reader.beginObject()
    // A repeated key overwrites the earlier local, since nothing checks for duplicates.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> studentId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("studentId",
            "studentId", reader)
        1 -> sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
            "sessionId", reader)
        2 -> type = typeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        3 -> dateTime = dateTimeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dateTime",
            "dateTime", reader)
        4 -> {
          metadata = metadataAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equal means metadata appeared, possibly as JSON null, so the direct constructor takes that
    // value.
    if (mask0 == 0xffffffef.toInt()) {
      // Required fields absent from the JSON fail here, after the whole object has been read.
      return SessionProgressResponse(
          studentId = studentId ?: throw Util.missingProperty("studentId", "studentId", reader),
          sessionId = sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader),
          type = type ?: throw Util.missingProperty("type", "type", reader),
          dateTime = dateTime ?: throw Util.missingProperty("dateTime", "dateTime", reader),
          metadata = metadata
      )
    } else {
      // Otherwise the synthetic constructor receives mask0 = -1, and its bit 4 makes it use the
      // declared default null for metadata.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<SessionProgressResponse> =
          this.constructorRef ?: SessionProgressResponse::class.java.getDeclaredConstructor(
              String::class.java,
              String::class.java,
              SessionProgressType::class.java,
              ZonedDateTime::class.java,
              Map::class.java,
              Integer.TYPE,
              Util.DEFAULT_CONSTRUCTOR_MARKER
          ).also { this.constructorRef = it }
      return localConstructor.newInstance(
          studentId ?: throw Util.missingProperty("studentId", "studentId", reader),
          sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader),
          type ?: throw Util.missingProperty("type", "type", reader),
          dateTime ?: throw Util.missingProperty("dateTime", "dateTime", reader),
          metadata,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SessionProgressResponse?) {
    // Writing null needs a nullSafe wrapper, because this adapter refuses it.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("studentId")
    stringAdapter.toJson(writer, value_.studentId)
    writer.name("sessionId")
    stringAdapter.toJson(writer, value_.sessionId)
    writer.name("type")
    typeAdapter.toJson(writer, value_.type)
    writer.name("dateTime")
    dateTimeAdapter.toJson(writer, value_.dateTime)
    writer.name("metadata")
    metadataAdapter.toJson(writer, value_.metadata)
    writer.endObject()
  }
}
