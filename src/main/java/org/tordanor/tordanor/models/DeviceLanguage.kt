/*
 * Stores the device's language and country codes in Realm as a single record.
 */
package org.tordanor.tordanor.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class DeviceLanguage(
        @PrimaryKey
        open var id: String = "",
        open var languageCode: String = "",
        open var countryCode: String = ""
): RealmObject() {

    companion object {

        fun create(languageCode: String, countryCode: String): DeviceLanguage {
             // The fixed primary key means each newly saved DeviceLanguage replaces the previous
             // one under insert-or-update.
             return DeviceLanguage("device_language", languageCode, countryCode)
         }
    }

}
