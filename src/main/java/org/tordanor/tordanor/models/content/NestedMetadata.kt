/*
 * Wraps a list of Metadata entries so that a metadata value can hold nested key-value pairs.
 */
package org.tordanor.tordanor.models.content

import io.realm.RealmList
import io.realm.RealmObject

open class NestedMetadata(
    open var items: RealmList<Metadata> = RealmList()
) : RealmObject()
