/*
 * Stores layout and descriptive values for an asset in Realm, filled from JSON by Gson; with no
 * primary key, Realm cannot merge duplicate copies.
 */
package org.tordanor.tordanor.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * Every parameter has a default, so Kotlin also generates the no-argument constructor Realm needs;
 * only facePoint maps from a different JSON key.
 */
@RealmClass
open class AssetMetadata (
        open var centerY: Float = 0.0f,
        open var centerX: Float = 0.0f,
        open var height: Float = 0.0f,
        open var width: Float = 0.0f,
        @SerializedName("face_point")
        open var facePoint: Int = 0,
        open var size: Long = 0,
        open var rating: Int = 0,
        open var subtitle: String? = null,
        open var order: Long? = 0,
        open var gesture: String? = null,
        open var trigger: String? = null,
        open var stickerheadType: String? = null,
        open var centerType: String? = null,
        open var zIndex: Long = 0,
        open var originalname: String? = null
): RealmObject()
