/*
 * Converts a GameMessage to and from a JSON object with the keys command and properties, passing
 * each value to an adapter taken from the supplied Moshi instance. Reading accepts the keys in any
 * order, skips unknown keys, and throws if either value is null or missing. Writing emits both
 * keys in a fixed order.
 */
package org.tordanor.tordanor.gaming

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GameMessageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GameMessage>() {
    /**
     * selectName returns the position of the matched name in this list, so 0 means command and 1
     * means properties, and reordering it would mismatch the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("command", "properties")

    private val commandAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "command")

    private val propertiesAdapter: JsonAdapter<Map<String, Any>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "properties")

    public override fun fromJson(reader: JsonReader): GameMessage {
        var command: String? = null
        var properties: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    command = commandAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "command", "command", reader)
                }
                1 -> {
                    properties = propertiesAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "properties", "properties", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If a key appears twice, its last value wins. A null value fails as soon as it is read,
        // but a missing key is reported only here, after the whole object has been consumed.
        return GameMessage(
                command = command ?: throw Util.missingProperty("command", "command", reader),
                properties = properties ?: throw Util.missingProperty("properties", "properties",
                reader)
                )
    }

    /**
     * A null value throws instead of writing JSON null, matching fromJson, which never returns
     * null.
     */
    public override fun toJson(writer: JsonWriter, value_: GameMessage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("command")
        commandAdapter.toJson(writer, value_.command)
        writer.name("properties")
        propertiesAdapter.toJson(writer, value_.properties)
        writer.endObject()
    }

    public override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("GameMessage").append(')')
        }
}
