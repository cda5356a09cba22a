/*
 * Holds a screener diagnosis record in Realm, keyed by id, with creation and modification
 * timestamps, a language, a sort order, an optional product and key, and two titles. The factory
 * builds an instance from named arguments, and a computed property picks the title to display.
 */
package org.tordanor.tordanor.models.realm

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class ScreenerDiagnoseRM(
        @PrimaryKey
        @Index
        open var id: String = "",
        open var createdAt: Long = 0,
        open var language: String = "",
        open var modifiedAt: Long = 0,
        open var order: Int = 0,
        open var product: String? = null,
        open var shortTitle: String = "",
        open var title: String = "",
        open var key: String? = null
) : RealmObject() {

    companion object {
        /**
         * Each argument goes straight to the same-named constructor parameter, unchanged, so this
         * adds no derived values or checks.
         */
        fun create(
                id: String,
                createdAt: Long,
                language: String,
                modifiedAt: Long,
                order: Int,
                product: String?,
                shortTitle: String,
                title: String,
                key: String?
        ) = ScreenerDiagnoseRM(
                id = id,
                createdAt = createdAt,
                language = language,
                modifiedAt = modifiedAt,
                order = order,
                product = product,
                shortTitle = shortTitle,
                title = title,
                key = key
        )
    }

    /**
     * Returns the full title unchanged; shortTitle plays no part here.
     */
    val displayTitle get() = title
}
