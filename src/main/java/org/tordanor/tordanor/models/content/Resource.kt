/*
 * Realm-persisted record of one stored resource: its id and data, mirror locations, optional MIME
 * type, size and modification time, and metadata entries kept private to the class.
 */
package org.tordanor.tordanor.models.content

import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

/**
 * Every parameter has a default, so Kotlin also emits the no-argument constructor that Realm uses
 * to instantiate objects.
 */
open class Resource(
        id: String = "",
        data: String = "",
        fileMirrors: RealmList<Mirror> = RealmList(),
        mimeType: String? = null,
        size: Double? = null,
        modifiedAt: Date? = null,
        _metadata: RealmList<Metadata> = RealmList()
) : RealmObject() {

    var id: String = id

    var data: String = data

    var fileMirrors: RealmList<Mirror> = fileMirrors

    var mimeType: String? = mimeType

    var modifiedAt: Date? = modifiedAt

    var size: Double? = size

    private var _metadata: RealmList<Metadata> = _metadata
}
