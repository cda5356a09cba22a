/*
 * Realm object storing one token string, keyed by its id.
 */
package org.tordanor.tordanor.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class AccessToken(
    @PrimaryKey
    open var id: String = "",
    open var token: String = ""
) : RealmObject()
