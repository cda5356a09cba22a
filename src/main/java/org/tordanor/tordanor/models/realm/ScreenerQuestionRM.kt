/*
 * Realm model for one screener question, holding its text, type, group, month range, weight,
 * language, candidate answers and an optional chosen answer. The create factory builds compositeId
 * from a screener result id and the question id, so the same question stored under different
 * results gets different composite ids.
 */
package org.tordanor.tordanor.models.realm

import io.realm.RealmList
import io.realm.RealmObject

/**
 * Every parameter has a default, which gives the class the no-argument constructor Realm needs to
 * instantiate model objects.
 */
open class ScreenerQuestionRM (

    var compositeId: String = "",
    var id: String = "",
    var modifiedAt: Long = 0,
    var createdAt: Long = 0,
    var text: String = "",
    var type: String = "",
    var group: String = "",
    var fromMonth: Int = 0,
    var toMonth: Int = 0,
    var weight: Int = 0,
    var language: String = "en",
    var answers: RealmList<ScreenerAnswerRM> = RealmList<ScreenerAnswerRM>(),

    var answer: ScreenerAnswerRM? = null

    ): RealmObject() {

    /**
     * create passes its arguments by position, so their order must stay in step with the
     * constructor's. For example, screenerResultId "r1" and id "q7" give compositeId "r1q7" and id
     * "q7".
     */
    companion object {
        // The composite id is the screener result id followed by the question id.
        fun create(
            screenerResultId: String,
            id: String,
            modifiedAt: Long,
            createdAt: Long,
            text: String,
            type: String,
            group: String,
            fromMonth: Int,
            toMonth: Int,
            weight: Int,
            language: String,
            answers: RealmList<ScreenerAnswerRM>,
            answer: ScreenerAnswerRM?

        ): ScreenerQuestionRM = ScreenerQuestionRM(String.format("%s%s", screenerResultId, id),
            id,
            modifiedAt,
            createdAt,
            text,
            type,
            group,
            fromMonth,
            toMonth,
            weight,
            language,
            answers,
            answer
        )

    }
}
