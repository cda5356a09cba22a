/*
 * Stores one labelled answer value in Realm under a composite key, which lets the same value
 * appear once per screener result and group.
 */
package org.tordanor.tordanor.models.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ScreenerAnswerRM(
    @PrimaryKey
    open var compositeId: String = "", // id of screener result + id of screener group + value
    open var label: String = "",
    open var value: String = ""
) : RealmObject() {

    companion object {

        fun create(screenerResultId: String, screenerGroupId: String, label: String, value: String): ScreenerAnswerRM {
            // The parts are joined with no separator, so result "r1", group "g2" and value "yes"
            // give "r1g2yes".
            val compositeId = "%s%s%s".format(screenerResultId, screenerGroupId, value)
            return ScreenerAnswerRM(
                    compositeId = compositeId,
                    label = label,
                    value = value
            )
        }
    }

    /**
     * Both checks are exact and case-sensitive, so "Yes" or an empty value counts as neither yes
     * nor no.
     */
    val isYes get() = "yes" == value
    val isNo get() = "no" == value
}
