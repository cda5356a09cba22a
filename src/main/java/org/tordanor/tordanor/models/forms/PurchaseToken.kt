/*
 * Moshi-serialized purchase record; the generated adapter maps the JSON key "package" to pgk.
 */
package org.tordanor.tordanor.models.forms

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PurchaseToken(val sku: String,
                         val token: String,
                         val type: String,

                         @Json(name = "package") val pgk: String)
