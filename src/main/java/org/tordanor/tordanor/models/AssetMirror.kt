/*
 * Stores one downloadable copy of an asset in Realm, with its own nested metadata and optimization
 * settings.
 */
package org.tordanor.tordanor.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * fileSize reads from JSON key file_size; metadata may be absent.
 */
@RealmClass
open class AssetMirror (
        open var type: String = "",
        open var weight: Int = 0,
        open var url: String = "",
        @SerializedName("file_size")
        open var fileSize: Long = 0 ,
        open var metadata: MirrorMetadata? = null
): RealmObject()
