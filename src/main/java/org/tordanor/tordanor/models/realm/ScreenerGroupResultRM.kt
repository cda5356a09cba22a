/*
 * Stores one group of a screener result in Realm, linking to its explanation, an image asset and
 * an ordered list of question objects. The factory fills in every field and builds a primary key
 * from the parent result id and the group id. isAllYes then reads through the questions to their
 * answers to decide whether the group came out all yes.
 */
package org.tordanor.tordanor.models.realm

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.tordanor.tordanor.models.Asset

open class ScreenerGroupResultRM(

    @PrimaryKey // Strategy: compositeId = create parent id (screenerResult.id) + id
    var compositeId: String = "",
    var id: String = "",
    var title: String = "",
    var order: Int = 0,
    var modifiedAt: Long = 0,
    var createdAt: Long = 0,
    var language: String? = null,
    var creator: String? = null,
    var image: Asset? = null,
    var explanation: ScreenerExplanationRM? = null,

    var questions: RealmList<ScreenerQuestionRM> = RealmList()
) : RealmObject() {

    companion object {

        /**
         * With screenerResultId "r1" and id "g3", compositeId becomes "r1g3", so the same group id
         * can be stored once under each result.
         */
        fun create(
             screenerResultId: String,
            id: String,
            title: String,
            order: Int,
            modifiedAt: Long,
            createdAt: Long,
            language: String?,
            creator: String?,
            explanation: ScreenerExplanationRM?,
            questions: RealmList<ScreenerQuestionRM>,
            image: Asset?
        ): ScreenerGroupResultRM {

            // Strategy: enforce uniqueness in DB by id plus parent id
            val compositeId = "%s%s".format(screenerResultId, id)

            // Uses the no-arg constructor and then sets each property. Like any Realm object built
            // this way, it stays unmanaged until it is written to a Realm.
            val instance = ScreenerGroupResultRM()

            instance.compositeId = compositeId
            instance.id = id
            instance.title = title
            instance.order = order
            instance.modifiedAt = modifiedAt
            instance.createdAt = createdAt
            instance.language = language
            instance.creator = creator
            instance.explanation = explanation
            // Stores the caller's list reference rather than a copy, so later changes to that list
            // before saving show up in this object.
            instance.questions = questions
            instance.image = image

            return instance
        }
    }

    // True when no answered question has an answer other than "yes"; unanswered questions are skipped
    val isAllYes get() = null == questions.firstOrNull { it.answer?.isYes == false }
}
