/*
 * Realm-persisted record of how a piece of content was fetched: when, at what crawl depth, with
 * optional tags and language, and the source type kept as the enum constant's name.
 */
package org.tordanor.tordanor.models.content.info

import enums.SourceType
import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

open class FetchInfo(
        fetchedAt: Date = Date(),
        depth: Int = 0,
        tags: RealmList<String>? = null,
        language: String? = null,
        _source: String = ""
) : RealmObject()
{
    var fetchedAt: Date = fetchedAt

    var depth: Int = depth

    var tags: RealmList<String>? = tags

    var language: String? = language

    // Stored as the enum constant's name
    private var _source: String = _source

    /**
     * Reading throws IllegalArgumentException unless _source already holds a valid SourceType
     * name, for example one written through this setter.
     */
    var sourceType: SourceType
        get() = SourceType.valueOf(_source)
        set(value) {
            _source = value.name
        }
}
