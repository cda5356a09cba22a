/*
 * Moshi-decoded analytics event whose JSON properties field may be absent.
 */
package org.tordanor.tordanor.ui.unity.processor.analytics

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnalyticsMessage constructor (
    val eventName: String,
    @Json(name = "properties") private val _properties: Map<String, Any>? = null) {

    fun getProperties(): Map<String, Any> {
        // Missing or null properties become an empty map.
        return _properties ?: emptyMap()
    }

}
