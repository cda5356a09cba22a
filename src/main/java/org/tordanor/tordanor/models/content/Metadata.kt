/*
 * Stores one key paired with a Realm value of any type, null by default.
 */
package org.tordanor.tordanor.models.content

import io.realm.RealmAny
import io.realm.RealmObject

open class Metadata(
        open var key: String = "",
        open var value: RealmAny? = RealmAny.nullValue()
) : RealmObject()
