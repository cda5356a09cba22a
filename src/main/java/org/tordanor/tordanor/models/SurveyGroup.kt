/*
 * Realm record grouping questions under an identifier, an optional language, and fromMonths and
 * toMonths bounds.
 */
package org.tordanor.tordanor.models

import io.realm.RealmList
import io.realm.RealmObject

open class SurveyGroup(
    private var identifier: String = "",
    private var lang: String? = null,
    private var fromMonths: Int = 0,
    private var toMonths: Int = 0,
    private var questions: RealmList<Question> = RealmList()
) : RealmObject()
