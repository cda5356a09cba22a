/*
 * Realm record that links grid stickers to one identifier, user and content language through a
 * composite key. create builds an unmanaged instance whose key joins all three, and find delegates
 * lookup to ContentDataManager using the current language code. Both require a content language to
 * be set.
 */
package org.tordanor.tordanor.models.grid

import io.realm.RealmList
import io.realm.RealmObject
import org.tordanor.tordanor.models.ContentDataManager
import java.util.Locale

/**
 * Recognization of Stickers used for user answers and status.
 */
open class GridRecognitions(
        compositeId: String = "",
        gridStickers: RealmList<GridSticker>? = null
) : RealmObject() {

    companion object {
        fun create(contentDataManager: ContentDataManager, identifier: String, userIdentifier: String, gridStickers: RealmList<GridSticker>?): GridRecognitions {
            // The !! throws NullPointerException when no content language is selected.
            val languageCode = contentDataManager.contentLanguage!!.code

            return GridRecognitions().apply {
                // Locale.US keeps formatting independent of the device locale; identifier "a",
                // user "u" and code "en" give "a_u_en".
                compositeId = String.format(Locale.US, "%s_%s_%s", identifier, userIdentifier, languageCode)
                this.gridStickers = gridStickers
            }
        }

        /**
         * Unlike create, this accepts a null identifier and passes it through unchanged.
         */
        fun find(contentDataManager: ContentDataManager, identifier: String?, userIdentifier: String): GridRecognitions? {
            val languageCode = contentDataManager.contentLanguage!!.code

            return contentDataManager.findGridRecognitions(languageCode, identifier, userIdentifier)
        }
    }

    var compositeId: String = compositeId

    var gridStickers: RealmList<GridSticker>? = gridStickers
}
