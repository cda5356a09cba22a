/*
 * Records in Realm how long a user practiced one exercise, with a date.
 */
package org.tordanor.tordanor.models

import io.realm.RealmObject
import io.realm.annotations.RealmClass
import java.util.Date

/**
 * No primary key, so many entries per user and exercise can coexist.
 */
@RealmClass
open class ExercisePracticeTime(
        open var user: User? = null,
        open var exerciseIdentifier: String = "",
        open var practiceTime: Long = 0,
        open var date: Date? = null
) : RealmObject()
