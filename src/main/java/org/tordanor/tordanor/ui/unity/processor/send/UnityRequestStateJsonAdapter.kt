/*
 * Converts UnityRequestState to and from JSON through each constant's value string, so a JSON null
 * and an unmatched string both read back as null.
 */
package org.tordanor.tordanor.ui.unity.processor.send

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import model.UnityRequestState

/**
 * [JsonAdapter] for converting to/from the [UnityRequestState] enum
 */
class UnityRequestStateJsonAdapter : JsonAdapter<UnityRequestState>() {
    @FromJson
    override fun fromJson(reader: JsonReader): UnityRequestState? {
        return if (reader.peek() != JsonReader.Token.NULL) {
            val txt = reader.nextString()
            // find returns null when no constant's value equals txt, so an unknown string becomes
            // null instead of an error.
            UnityRequestState.values().find { it.value == txt }
        } else {
            // nextNull consumes the null token so the reader moves past it.
            return reader.nextNull()
        }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: UnityRequestState?) {
        // A null state writes JSON null, because value?.value is then null.
        writer.value(value?.value)
    }
}
