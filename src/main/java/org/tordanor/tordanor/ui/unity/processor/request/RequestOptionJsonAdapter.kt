/*
 * Converts RequestOption values to and from JSON by their value string rather than their enum
 * name.
 */
package org.tordanor.tordanor.ui.unity.processor.request

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import serialization.ValueEnum
import unityrequest.RequestOption

class RequestOptionJsonAdapter : JsonAdapter<Enum<*>>() {

    @FromJson
    override fun fromJson(reader: JsonReader): Enum<*>? {
        // JSON null is consumed and returned as null.
        if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull()

        val name: String = reader.nextString()

        for (enumValue in RequestOption.values()) {
            if (enumValue.value == name) return enumValue
        }

        // A string matching no option's value decodes to null.
        return null
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: Enum<*>?) {
        // Non-null values must implement ValueEnum; null writes JSON null.
        writer.value(if (value != null) (value as ValueEnum).value else null)
    }

}
