/*
 * Stores a local asset as a Realm object; every constructor parameter has a default, which gives
 * Realm the no-argument constructor it needs.
 */
package org.tordanor.tordanor.assetmanager.realm.model

import assets.LocalAsset

import io.realm.RealmObject

open class LocalAssetImpl (

        override var id: String = "",
        override var path: String = "",
        override var size: Long = 0,

        open var checksum: String = "",
        open var lastModified: Long = 0,
        open var lastAccessed: Long = 0,

        open var accessCount: Int = 0) : RealmObject(), LocalAsset {

    /**
     * The access time is read straight from lastAccessed, so updating that field is what changes
     * it.
     */
    override fun getAccessTime(): Long = lastAccessed
}
