/*
 * Realm-persisted record of one purchase's token, sku and type strings; the all-default
 * constructor lets Realm create instances without arguments.
 */
package org.tordanor.tordanor.models

import io.realm.RealmObject

open class Purchase(
    var token: String = "",
    var sku: String = "",
    var type: String = "",
) : RealmObject()
