package org.tordanor.tordanor.models

import io.realm.RealmObject

/**
 * For example, 1 of 2 tasks gives a getProgress() of 50f. With totalTasks 0, the float division
 * gives NaN or Infinity rather than throwing.
 */
open class UserReward(

    val id: String = "",

    /**
     * Number of tasks needed to complete the reward
     */
    val totalTasks: Int = 0,

    /**
     * Number of tasks the user has completed on the minigame
     */
    var tasksCompleted: Int = 0,

    /**
     * Is this reward available?
     */
    var available: Boolean = false,

    /**
     * Has the reward been completed.
     */
    var completed : Boolean = false,

    /**
     * Last seen progress of the reward
     */
    var progressSeen : Float = 0.0F,
    /**
     * Identifies which reward this is, see [STAR_MINIGAME] and [BALLON_MINIGAME]
     */
    val rewardIdentifier: String = ""

) : RealmObject() {

    /** Returns the completion percentage */
    fun getProgress(): Float = (tasksCompleted.toFloat() / totalTasks.toFloat()) * 100f

    /**
     * These values are stored in rewardIdentifier, so renaming them stops saved rewards from
     * matching.
     */
    companion object {
        const val STAR_MINIGAME = "Stars"
        const val BALLON_MINIGAME = "Balloons"
    }
}
