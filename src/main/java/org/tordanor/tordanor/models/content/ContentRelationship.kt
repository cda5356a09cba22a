/*
 * Persists a typed, optionally ordered link from a source id to a target id as a Realm object,
 * with attached key-value metadata.
 */
package org.tordanor.tordanor.models.content

import io.realm.RealmList
import io.realm.RealmObject

open class ContentRelationship(
        open var id: String = "",
        open var type: String = "",
        open var order: Int? = null,
        open var sourceId: String = "",
        open var targetId: String = "",

        open var _metadata: RealmList<Metadata> = RealmList()
) : RealmObject()
