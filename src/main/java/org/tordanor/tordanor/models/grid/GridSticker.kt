/*
 * Realm record for one grid sticker: the exercise it belongs to, the ids of one correct and two
 * wrong answers, and flags for free, freemium-locked and completed.
 */
package org.tordanor.tordanor.models.grid

import io.realm.RealmObject

/**
 * All parameters default, giving Realm the no-argument constructor it needs.
 */
open class GridSticker(
        id: String = "",
        exerciseIdentifier: String = "",
        correctAnswerId: String? = null,
        wrongAnswerOneId: String? = null,
        wrongAnswerTwoId: String? = null,
        free: Boolean = false,
        freemiumLocked: Boolean = false,
        completed: Boolean = false
): RealmObject()
{
    companion object {
        /**
         * Starts from the no-argument constructor and assigns each field, which matches calling
         * the primary constructor with the same arguments.
         */
        fun create(id: String, exerciseIdentifier: String, correctAnswerId: String?, wrongAnswerOneId: String?, wrongAnswerTwoId: String?, free: Boolean, freemiumLocked: Boolean, completed: Boolean): GridSticker {
            return GridSticker().apply {
                this.id = id
                this.exerciseIdentifier = exerciseIdentifier
                this.correctAnswerId = correctAnswerId
                this.wrongAnswerOneId = wrongAnswerOneId
                this.wrongAnswerTwoId = wrongAnswerTwoId
                this.free = free
                this.freemiumLocked = freemiumLocked
                // The completed argument lands in isCompleted, the only property whose name
                // differs from its parameter.
                this.isCompleted = completed
            }
        }
    }

    var id: String = id

    var exerciseIdentifier: String = exerciseIdentifier

    var correctAnswerId: String? = correctAnswerId

    var wrongAnswerOneId: String? = wrongAnswerOneId

    var wrongAnswerTwoId: String? = wrongAnswerTwoId

    var free: Boolean = free

    var freemiumLocked: Boolean = freemiumLocked

    /**
     * Constructor callers using named arguments must still write completed, not isCompleted.
     */
    var isCompleted: Boolean = completed
}
