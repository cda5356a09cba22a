/*
 * Keeps one started exercise as a Realm record: the start time is stored as epoch milliseconds,
 * and the completion time stays null until markCompleted stamps it with the current clock.
 */
package org.tordanor.tordanor.models

import io.realm.RealmObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

open class OpenedExercise(
    private var identifier: String = "",
    private var type: String = "",
    private var startMillis: Long = 0L,
    private var completionMillis: Long? = null,
    private var parentIdentifier: String? = null
) : RealmObject() {

    // Default no-arg constructor provided by Kotlin defaults
    
    // Accessors
    fun getIdentifier(): String = identifier
    fun getType(): String = type
    fun getCompletionMillis(): Long? = completionMillis
    fun getParentIdentifier(): String? = parentIdentifier
    
    /**
     * Conversion uses the device's default zone, so the same stored millis give a different
     * wall-clock time if that zone changes.
     */
    fun getStartDateTime(): LocalDateTime {
        return Instant.ofEpochMilli(startMillis)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
    }
    
    fun markCompleted() {
        completionMillis = System.currentTimeMillis()
    }
    
    companion object {
        /**
         * The completion time is always passed as null, so a created exercise starts out
         * unfinished.
         */
        fun create(exerciseIdentifier: String, exerciseType: String, exerciseStartMillis: Long, parentIdentifier: String?): OpenedExercise {
            return OpenedExercise(exerciseIdentifier, exerciseType, exerciseStartMillis, null, parentIdentifier)
        }
    }
}
