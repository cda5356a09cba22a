/*
 * Reads and writes a Face as a JSON object with four required members: id, keys, bitmap and
 * offsets. Each member goes to an adapter that the supplied Moshi resolves once, when this adapter
 * is built, and that is reused on every call. Reading accepts members in any order, skips unknown
 * ones and reports a missing or null member by name. Writing emits all four members in a fixed
 * order.
 */
package org.tordanor.tordanor.commonui.manager.personalisedVideo

import android.graphics.Bitmap
import android.graphics.RectF
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/** Generated JsonAdapter for [Face] */
class FaceJsonAdapter(moshi: Moshi) : JsonAdapter<Face>() {
  /**
   * The index order here must match cases 0 to 3 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "keys",
      "bitmap", "offsets")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "id")

  /**
   * Typed as List<Key>, so each element is read and written through whatever adapter Moshi finds
   * for Key.
   */
  private val listOfKeyAdapter: JsonAdapter<List<Key>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Key::class.java), emptySet(),
      "keys")

  /**
   * Bitmap and RectF are Android classes, so the supplied Moshi must be able to provide adapters
   * for them; otherwise building this adapter fails.
   */
  private val bitmapAdapter: JsonAdapter<Bitmap> = moshi.adapter(Bitmap::class.java, emptySet(),
      "bitmap")

  private val rectFAdapter: JsonAdapter<RectF> = moshi.adapter(RectF::class.java, emptySet(),
      "offsets")

  override fun fromJson(reader: JsonReader): Face {
    reader.beginObject()
    var id: String? = null
    var keys: List<Key>? = null
    var bitmap: Bitmap? = null
    var offsets: RectF? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
            reader)
        1 -> keys = listOfKeyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("keys",
            "keys", reader)
        2 -> bitmap = bitmapAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bitmap",
            "bitmap", reader)
        3 -> offsets = rectFAdapter.fromJson(reader) ?: throw Util.unexpectedNull("offsets",
            "offsets", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each property is checked only after the whole object is read, so an object holding only id
    // and keys fails naming bitmap, the first missing one in this order.
    return Face(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        keys = keys ?: throw Util.missingProperty("keys", "keys", reader),
        bitmap = bitmap ?: throw Util.missingProperty("bitmap", "bitmap", reader),
        offsets = offsets ?: throw Util.missingProperty("offsets", "offsets", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Face?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("keys")
    listOfKeyAdapter.toJson(writer, value_.keys)
    writer.name("bitmap")
    bitmapAdapter.toJson(writer, value_.bitmap)
    writer.name("offsets")
    rectFAdapter.toJson(writer, value_.offsets)
    writer.endObject()
  }

  override fun toString(): String = buildString(26) {
      append("GeneratedJsonAdapter(").append("Face").append(')') }
}
