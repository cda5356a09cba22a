/*
 * Realm object keyed by type, holding a variant and the testVariants list it is checked against.
 */
package org.tordanor.tordanor.manager.tweaks

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Tweak(
    @PrimaryKey
    var type: String = "",

    var variant: String = NONE,

    var testVariants: RealmList<String> = RealmList()
) : RealmObject() {

    companion object {
        const val NONE = "none"
    }

    fun isVariantDisabled() = !isVariantEnabled()

    /**
     * The default "none" counts as disabled unless it is listed.
     */
    fun isVariantEnabled() = testVariants.contains(variant)

}
