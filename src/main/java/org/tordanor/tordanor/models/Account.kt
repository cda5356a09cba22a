package org.tordanor.tordanor.models

import io.realm.RealmList
import io.realm.RealmObject

import org.tordanor.tordanor.models.responses.APISubscription

/**
 * The primary Account entity of the user.
 */
open class Account(
    var active : Boolean = false,

    /**
     * The e-mail address of the account.
     */
    var email: String? = null,

    var name: String? = null,
    var title: String? = null,
    var phone: String? = null,

    var isProfessional: Boolean = false,

    /**
     * Authorization credentials of the account.
     */
    var authentication: AccountAuthorization? = null,

    /**
     * Whether the user is subscribed.
     */
    var subscribed: Boolean = false,

    var ownedProducts: RealmList<Subscription> = RealmList(),

    var ownedSubscriptions: RealmList<Subscription> = RealmList(),

    /**
     * Subscription data as received from the API.
     */
    var activeSubscription: APISubscription? = null,

    var remoteAccountId: String? = null,

    /**
     * Other application specific properties
     */
    var properties: RealmList<Property> = RealmList(),

    var subscriptionState: Int = SubscriptionState.NONE.value

) : RealmObject() {

    companion object {

        const val DEFAULT_ACCOUNT_ID = "d3fault490-450a-43f3-bbae-fdd515d9cc40"
        const val COMPLETED_ONBOARDING = "completed_onboarding"
    }

    fun hasOwnedProducts(): Boolean {
        // Unlike hasAnyOwnership, this ignores the activeSubscription received from the API.
        return ownedProducts.isNotEmpty() || ownedSubscriptions.isNotEmpty()
    }

    fun hasAuthentication() = authentication != null

    /**
     * Returns the first property whose key matches, or null when none does.
     */
    fun findProperty(key: String) : Property? {
        return properties
            .where()
            .equalTo("key", key)
            .findFirst()
    }

    /**
     * Returns the subscription data as received from the API.
     */
    fun getActiveSubscriptionSnapshot() : APISubscription? {
        return activeSubscription
    }

    /**
     * Selects the first owned product, or else an owned subscription,
     * preferring the first auto-renewing one over the last one.
     */
    fun getPrimarySubscription(): Subscription? {
        // Owned products always win over subscriptions, whatever their renewal state.
        if (!this.ownedProducts.isEmpty()) {
            return this.ownedProducts.first()
        }

        // Stop at the first auto-renewing subscription, otherwise keep the last one
        var primary: Subscription? = null
        // With A non-renewing, B renewing and then C, this gives B. With only non-renewing A and
        // C, it gives C. An empty list gives null.
        for (subscription in this.ownedSubscriptions) {
            primary = subscription
            if (subscription.isAutoRenewing()) {
                break
            }
        }

        return primary
    }

    /**
     * Also counts the API subscription snapshot, so this can be true while both owned lists are
     * empty.
     */
    fun hasAnyOwnership(): Boolean {
        return ownedProducts.isNotEmpty() ||
                ownedSubscriptions.isNotEmpty() ||
                activeSubscription != null
    }

}
