/*
 * Stores an image record in Realm, keyed by a unique string id, with an optional url.
 */
package org.tordanor.tordanor.models.realm

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class ImageRM(

    @Suppress("JoinDeclarationAndAssignment")

    @PrimaryKey
    @Index
    open var id: String = "",

    @Suppress("JoinDeclarationAndAssignment")
    open var url: String? = null

) : RealmObject() {

    companion object {

    }
}
