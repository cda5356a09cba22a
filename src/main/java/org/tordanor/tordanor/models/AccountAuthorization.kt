/*
 * Stores a key, secret and expiration as a Realm object; create passes its three arguments to the
 * constructor unchanged.
 */
package org.tordanor.tordanor.models

import io.realm.RealmObject

open class AccountAuthorization(
    open var key: String = "",
    open var secret: String = "",
    open var expiration: Long = 0

): RealmObject() {

    companion object {
        fun create(key: String, secret: String, expiration: Long): AccountAuthorization {
            return AccountAuthorization(key, secret, expiration)
        }
    }

}
