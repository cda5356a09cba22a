package org.tordanor.tordanor.models

import com.squareup.moshi.Json
import io.realm.RealmList
import io.realm.RealmObject
import org.tordanor.tordanor.models.realm.ScreenerResultRM
import java.util.Date

open class User(
    var identifier: String = "",

    /**
     * Id of the parent account this user is linked to, or null.
     */
    var parentAccountId: String? = null,

    /**
     * Id of the user on the server, or null.
     */
    var remoteUserId: String? = null,

    /**
     * Name of the user.
     */
    var name : String? = null,

    /**
     * Whether the name is a default one rather than one the user has chosen.
     */
    var isDefaultName: Boolean = false,

    /**
     * Is this user active.
     */
    var active : Boolean = false,

    /**
     * Birth date of the user.
     */
    @Json(name = "birth_date")
    var birthDate: Date? = null,

    /**
     * Gender of the user, [GENDER_MALE], [GENDER_FEMALE] or null.
     */
    var gender: String? = null,

    /**
     * List of exercises this user has opened
     */
    var exerciseList: RealmList<OpenedExercise> = RealmList(),

    /**
     * List of rewards for this user
     */
    var rewards: RealmList<UserReward> = RealmList(),

    /**
     * Any associated user properties with this profile.
     */
    val userProperties: RealmList<Property> = RealmList(),

    /**
     * Screeners completed by this user.
     */
    var completedScreeners: RealmList<ScreenerResultRM>? = null,

    /**
     * List of topics selected by the user.
     */
    val selectedTopics: RealmList<String> = RealmList(),

    /**
     * Currently selected face for this user.
     */
    var face: UserFace? = null
): RealmObject() {

    /**
     * Returns the first property whose "key" field matches, so with duplicate keys the first one
     * wins, or null if there is none.
     */
    fun getUserProperty(key: String): Property? {
        return userProperties.where().equalTo("key", key).findFirst()
    }

    /**
     * Returns null when the "wordcount" property is missing or its value is null or empty. Any
     * other value must exactly match a WordCountSettings constant name, or valueOf throws
     * IllegalArgumentException.
     */
    fun getWordCountSettings(): WordCountSettings? {
        val property = getUserProperty("wordcount")
        val word = property?.value

        if (word.isNullOrEmpty()) {
            return null
        }

        // The !! cannot fail here, because a non-empty value means the property exists.
        return WordCountSettings.valueOf(property!!.value)
    }

    /**
     * Returns false when no such property exists.
     */
    fun getVocabularySettings(): Boolean {
        val property = getUserProperty("vocabulary")

        var enabled = false

        if (property != null) {
            enabled = property.asBoolean()
        }

        return enabled
    }

    /**
     * An exercise counts as completed only when it is outside every claimed collection and has a
     * non-null claimedBy.
     */
    fun getCompletedExercises(): List<OpenedExercise> {
        return exerciseList.filter {
            val opened = it
            // Leave out exercises whose path belongs to a claimed library collection
            !LibraryCollection.entries.filter { it.isClaimed }.map { it.path }.contains(opened.path)
                    && opened.claimedBy != null
        }
    }

    fun getOpenedExercises(): List<OpenedExercise> {
        return exerciseList.filter {
            val opened = it
            // Leave out exercises whose path belongs to a claimed library collection
            !LibraryCollection.entries.filter { it.isClaimed }.map { it.path }.contains(opened.path)
        }
    }

    /**
     * This changes the passed reward in place, so a managed reward must be updated inside a Realm
     * write transaction. For example, 2 of 2 tasks makes it available.
     */
    fun incrementReward(reward: UserReward): UserReward {
        reward.tasksCompleted++

        reward.available = reward.tasksCompleted >= reward.totalTasks

        return reward
    }

    /**
     * Returns the first reward in list order that is not completed, or null when the list is empty
     * or all rewards are done.
     */
    fun getProgressReward(): UserReward? {
        return rewards.firstOrNull { !it.completed }
    }

    fun getLastReward(): UserReward? {
        return rewards.lastOrNull()
    }

    /**
     * The new reward is not added to rewards. Its id is the current time in milliseconds and it
     * needs 2 tasks. For example, after Stars comes Balloons.
     */
    fun nextProgressReward(): UserReward {
        val lastReward = getLastReward()

        // Alternate between the minigames, starting with stars
        val rewardType = when (lastReward?.rewardIdentifier) {
            UserReward.STAR_MINIGAME -> UserReward.BALLON_MINIGAME
            UserReward.BALLON_MINIGAME -> UserReward.STAR_MINIGAME
            else -> UserReward.STAR_MINIGAME
        }

        return UserReward(System.currentTimeMillis().toString(), 2, 0, false, false, 0f, rewardType)
    }

    companion object {

        const val GENDER_MALE = "male"

        const val GENDER_FEMALE = "female"

    }

    /**
     * The list may still be null, so it is created on first use.
     */
    fun addScreenerCode(screener: ScreenerResultRM) {

        if (completedScreeners == null) {
            completedScreeners = RealmList()
        }

        completedScreeners!!.add(screener)
    }

    /**
     * Matches on mtreePath. A null parentIdentifier accepts any parent.
     */
    fun hasExerciseBeenCompleted(exerciseIdentifier: String, parentIdentifier: String? = null): Boolean {
        return getCompletedExercises().any {
            if (it.mtreePath == exerciseIdentifier) {
                if (parentIdentifier != null) {
                    return@any it.parentIdentifier == parentIdentifier
                } else {
                    return@any true
                }
            }
            return@any false
        }
    }

}
