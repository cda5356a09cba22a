/*
 * Holds one command name and its free-form properties, exchanged as JSON.
 */
package org.tordanor.tordanor.gaming

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GameMessage(val command: String, val properties: Map<String, Any>) {
}
