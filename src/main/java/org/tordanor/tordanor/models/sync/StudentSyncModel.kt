/*
 * Realm-stored record of one pending sync action for a student, keyed by a random UUID string. The
 * action kind is saved as the enum constant's name in type, and typeEnum turns it back into a
 * StudentSyncType.
 */
package org.tordanor.tordanor.models.sync

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import sync.StudentSyncType
import java.util.Date
import java.util.UUID

@Suppress("MemberVisibilityCanBePrivate")
open class StudentSyncModel(
        @PrimaryKey var id: String = "",
        var remoteId: String? = null,
        var studentId: String = "",
        var type: String = "",
        var date: Date = Date(),
        var errorCount: Int = 0
) : RealmObject() {

    open val typeEnum: StudentSyncType
        get() {
            // valueOf throws IllegalArgumentException when type is not the name of a constant,
            // which includes the default empty string.
            return StudentSyncType.valueOf(this.type)
        }

    companion object {
        fun create(studentId: String, remoteId: String?, type: StudentSyncType): StudentSyncModel {
            // A new record gets a random id, the current time and an error count of zero.
            return StudentSyncModel(
                UUID.randomUUID().toString(),
                remoteId,
                studentId,
                type.toString(),
                Date(),
                0)
        }
    }

    override fun toString(): String {
        return "StudentSyncModel(id='$id', remoteId=$remoteId, studentId='$studentId', type='$type', date=$date, errorCount=$errorCount)"
    }

}
