/*
 * Converts UnityRequestType to and from JSON by matching each constant's value string; a null
 * token or a string no constant carries both yield null.
 */
package org.tordanor.tordanor.ui.unity.processor.send

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import model.UnityRequestType

/**
 * [JsonAdapter] for converting to/from the [UnityRequestType] enum
 */
class UnityRequestTypeJsonAdapter : JsonAdapter<UnityRequestType>() {
    @FromJson
    override fun fromJson(reader: JsonReader): UnityRequestType? {
        return if (reader.peek() != JsonReader.Token.NULL) {
            val txt = reader.nextString()
            // An unrecognised string falls through find as null rather than throwing.
            UnityRequestType.values().find { it.value == txt }
        } else {
            // Reading the null token keeps the reader's position consistent for the next value.
            return reader.nextNull()
        }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: UnityRequestType?) {
        // Writing value?.value emits JSON null for a null type.
        writer.value(value?.value)
    }
}
