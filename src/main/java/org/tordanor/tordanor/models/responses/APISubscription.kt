/*
 * Stores a subscription as a Realm object, filled field by field from a Subscription by
 * fromSubscription. Its fields stay private and are read through computed properties that turn
 * stored second counts into milliseconds and into local date-times. Call fromSubscription or the
 * setters before reading, since the defaults are empty strings and zeros.
 */
package org.tordanor.tordanor.models.responses

import io.realm.RealmObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import subscriptions.Subscription

open class APISubscription : RealmObject {

    private var platform: String = ""

    private var identifier: String = ""

    private var stripePurchaseId: String? = null

    private var type: String? = ""

    private var expireAt: Long = 0

    private var purchasedAt: Long = 0

    private var trialEndAt: Long = 0

    private var trialStartAt: Long = 0

    private var willRenew: Boolean = false

    // Realm empty constructor
    constructor() {
        identifier = ""
        platform = ""
        type = ""
    }

    companion object {

        fun fromSubscription(subscription: Subscription): APISubscription {
            val apiSubscription = APISubscription()

            apiSubscription.setIdentifier(subscription.identifier)
            apiSubscription.setStripePurchaseId(subscription.stripePurchaseId)
            apiSubscription.setPlatform(subscription.platform)
            apiSubscription.expireAt = subscription.expireAt
            apiSubscription.purchasedAt = subscription.purchasedAt
            // Missing trial times become 0 and a missing willRenew becomes false, so nullable
            // source values never reach the non-null fields.
            apiSubscription.trialEndAt = subscription.trialEndAt ?: 0
            apiSubscription.trialStartAt = subscription.trialStartAt ?: 0
            apiSubscription.setWillRenew(subscription.willRenew ?: false)
            apiSubscription.setType(subscription.type)

            return apiSubscription
        }
    }

    val identifierValue: String
        get() = this.identifier

    /**
     * Multiplies stored seconds by 1000, so an expireAt of 90 gives 90000 milliseconds.
     */
    val expireAtMillis: Long
        get() = this.expireAt * 1000

    val purchasedAtMillis: Long
        get() = this.purchasedAt * 1000

    /**
     * The result depends on the device's default time zone, so the same stored value reads
     * differently in different zones.
     */
    val purchasedDateTime: LocalDateTime
        get() = Instant.ofEpochMilli(purchasedAtMillis).atZone(ZoneId.systemDefault()).toLocalDateTime()

    val trialEndMillis: Long
        get() = this.trialEndAt * 1000

    /**
     * A trialEndAt of 0, the fallback for a missing trial, yields the epoch origin in the system
     * zone rather than an absent value.
     */
    val trialEndDateTime: LocalDateTime
        get() = Instant.ofEpochMilli(trialEndMillis).atZone(ZoneId.systemDefault()).toLocalDateTime()

    val isWillRenew: Boolean
        get() = this.willRenew

    fun setIdentifier(id: String) {
        identifier = id
    }

    fun setPlatform(plt: String) {
        platform = plt
    }

    fun setType(tp: String?) {
        type = tp
    }

    fun setStripePurchaseId(spid: String?) {
        stripePurchaseId = spid
    }

    fun setWillRenew(renew: Boolean) {
        willRenew = renew
    }
}
