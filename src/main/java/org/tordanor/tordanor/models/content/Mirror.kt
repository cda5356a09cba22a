/*
 * Persists a mirror's type, URL, size and weight along with raw metadata entries, and adds typed
 * readers over those entries. Each reader finds the entry keyed "optimizations", reads its value
 * as a NestedMetadata object, then looks up one key inside that object's items.
 */
package org.tordanor.tordanor.models.content

import io.realm.RealmAny
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore

open class Mirror(
        open var id: String = "",
        open var type: String = "",
        open var url: String = "",
        open var fileSize: Double = 0.0,
        open var weight: Int = 0,
        open var _metadata: RealmList<Metadata> = RealmList<Metadata>()
) : RealmObject() {
    @Ignore
    val metadata = MetadataLookup()

    // Reads string values nested under the "optimizations" metadata entry.
    inner class MetadataLookup {
        // Returns the value of the first entry whose key matches, or null when no entry matches.
        private fun mdValue(
                entries: RealmList<Metadata>, key: String
        ): RealmAny? = entries.find { it.key == key }?.value

        val audioBitrate: String?
            get() = _metadata.find { it.key == "optimizations" }?.value?.let {
                // A null nested object falls back to an empty list, so the result is null.
                mdValue((it.asRealmModel(NestedMetadata::class.java))?.items ?: RealmList(), "audiobitrate")?.asString()
            }

        val videoBitrate: String?
            get() = _metadata.find { it.key == "optimizations" }?.value?.let {
                mdValue((it.asRealmModel(NestedMetadata::class.java))?.items ?: RealmList(), "videobitrate")?.asString()
            }

        val videoCodec: String?
            get() = _metadata.find { it.key == "optimizations" }?.value?.let {
                mdValue((it.asRealmModel(NestedMetadata::class.java))?.items ?: RealmList(), "videorecodec")?.asString()
            }
    }
}
