/*
 * Realm model for one screener run. It records who took it (remote user, first name, birth date,
 * gender, email) and its timestamps as Long values (started, finished, created, modified). It also
 * holds device, product, user and student strings, plus the diagnoses and group results as Realm
 * lists. Its create factory copies id unchanged, unlike the question model's factory, which
 * derives a composite id.
 */
package org.tordanor.tordanor.models.realm

import io.realm.RealmList
import io.realm.RealmObject

/**
 * Parameter defaults supply the no-argument constructor Realm requires. Only language, email,
 * gender and screenerNonce are nullable, with null standing for a missing value.
 */
open class ScreenerResultRM (

    var id: String = "",

    var remoteUserId: String = "",

    var modifiedAt: Long = 0,

    var createdAt: Long = 0,

    var birthDate: Long = 0,

    var startedAt: Long = 0,

    var finishedAt: Long = 0,

    var firstName: String = "",

    var device: String = "",

    var product: String = "",

    var user: String = "",

    var student: String = "",

    var language: String? = null,

    var email: String? = null,

    var gender: String? = null,

    var screenerNonce: String? = null,

    var diagnoses: RealmList<ScreenerDiagnoseRM> = RealmList<ScreenerDiagnoseRM>(),

    var groups: RealmList<ScreenerGroupResultRM> = RealmList<ScreenerGroupResultRM>()

) : RealmObject() {



    companion object {
        /**
         * Arguments are forwarded by position, so reordering either this parameter list or the
         * constructor's would silently swap same-typed fields, such as the five Long timestamps or
         * the String fields.
         */
        fun create(
            id: String,
            remoteUserId: String,
            modifiedAt: Long,
            createdAt: Long,
            birthDate: Long,
            startedAt: Long,
            finishedAt: Long,
            firstName: String,
            device: String,
            product: String,
            user: String,
            student: String,
            language: String?,
            email: String?,
            gender: String?,
            screenerNonce: String?,
            diagnoses: RealmList<ScreenerDiagnoseRM>,
            groups: RealmList<ScreenerGroupResultRM>
        ): ScreenerResultRM = ScreenerResultRM(
            id,
            remoteUserId,
            modifiedAt,
            createdAt,
            birthDate,
            startedAt,
            finishedAt,
            firstName,
            device,
            product,
            user,
            student,
            language,
            email,
            gender,
            screenerNonce,
            diagnoses,
            groups
        )
    }
}
