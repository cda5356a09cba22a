/*
 * Realm record pairing an email with a timestamp; only the email can be read from outside.
 */
package org.tordanor.tordanor.models

import io.realm.RealmObject

open class PendingStripeAccount(
    private var email: String = "",
    private var timestamp: Long = 0L
) : RealmObject() {

    fun getEmail(): String = email
}
