/*
 * Stores the explanation texts for one screener group in Realm, with positive, negative and tips
 * texts, a month range, a language and timestamps. The factory derives a primary key that ties the
 * explanation to its parent result. The getters expose the texts as nullable Strings for callers.
 */
package org.tordanor.tordanor.models.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ScreenerExplanationRM(
    @PrimaryKey
    open var compositeId: String = "", // for create(): use "parentId + id"
    open var id: String = "",
    open var modifiedAt: Long = 0,
    open var createdAt: Long = 0,
    open var group: String = "",
    open var positiveText: String = "",
    open var negativeText: String = "",
    open var tipsAndTricks: String = "",
    open var fromMonth: Int = 0,
    open var toMonth: Int = 0,
    open var language: String = ""
) : RealmObject() {

    companion object {

        /**
         * With screenerResultId "r1" and id "e5", the key becomes "r1e5", so one explanation id
         * can be stored under several results without a key clash.
         */
        fun create(
            screenerResultId: String,
            id: String,
            modifiedAt: Long,
            createdAt: Long,
            group: String,
            positiveText: String,
            negativeText: String,
            tipsAndTricks: String,
            fromMonth: Int,
            toMonth: Int,
            language: String
        ): ScreenerExplanationRM {

            // Strategy: enforce uniqueness in DB by id plus parent id
            val compositeId = "%s%s".format(screenerResultId, id)

            // The plain id is also stored in its own field, so the original id can still be read
            // after it is folded into compositeId.
            return ScreenerExplanationRM(
                compositeId = compositeId,
                id = id,
                modifiedAt = modifiedAt,
                createdAt  = createdAt,
                group = group,
                positiveText =  positiveText,
                negativeText = negativeText,
                tipsAndTricks = tipsAndTricks,
                fromMonth = fromMonth,
                toMonth = toMonth,
                language = language
            )
        }
    }

    /**
     * These getters widen the type to String?, but the backing fields are non-null and default to
     * "", so they never return null.
     */
    val positiveTextValue: String? get() = positiveText
    val negativeTextValue: String? get() = negativeText
    val tipsAndTricksValue: String? get() = tipsAndTricks
}
