/*
 * Holds a face's id, its list of keys, an image and a rectangle of offsets.
 */
package org.tordanor.tordanor.commonui.manager.personalisedVideo

import android.graphics.Bitmap
import android.graphics.RectF
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Face(
        val id: String,
        val keys: List<Key>,
        val bitmap: Bitmap,
        val offsets: RectF
)
