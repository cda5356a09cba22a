/*
 * A launch-only activity that notification taps open through createIntent. onCreate injects
 * dependencies, logs the action, records a NotificationTap event when the intent carries a
 * notification type, routes by the intent action, and then finishes. Each route starts a fresh
 * task stack with MainActivity at the bottom. The freemium paywall route stacks PaywallActivity on
 * top of MainActivity, so going back from the paywall lands on the main screen. A null or unknown
 * action falls back to the main screen.
 */
package org.tordanor.tordanor.ui.notificationhandler

import analytics.Analytics
import offers.InAppOfferManager
import onboarding.OnboardingFlow
import logging.Logger
import tracking.Tracker
import common.activityComponentHolder
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.TaskStackBuilder
import paywall.PaywallActivity
import javax.inject.Inject
import org.tordanor.tordanor.ui.main.MainActivity
import components.AppComponent

/**
 * Invisible utility activity containing business logic for routing notification actions.
 * */
class NotificationHandlerActivity : Activity() {

    @Inject
    lateinit var analytics: Analytics

    @Inject
    lateinit var inAppOfferManager: InAppOfferManager

    @Inject
    lateinit var tracker: Tracker

    @Inject
    lateinit var onboardingFlow: OnboardingFlow

    companion object {
        /**
         * routeAction compares the intent action against these strings.
         */
        private const val ACTION_OPEN_STICKERBOOK = "action_open_stickerbook"
        private const val ACTION_ONBOARDING_FREE_ACTIVITIES = "action_onboarding_free_activities"
        private const val ACTION_FREEMIUM_TEST_PAYWALL = "action_freemium_test_paywall"
        private const val ACTION_SWITCHER_TEST_PAYWALL = "action_switcher_test_paywall"

        private const val EXTRA_NOTIFICATION_TYPE = "extra_notification_type"

        fun createIntent(
            context: Context,
            action: String,
            notificationType: String?,
        ): Intent {
            // The action string selects the route, there is no data URI, and the explicit class
            // makes the intent target this activity.
            val intent = Intent(action, null, context, NotificationHandlerActivity::class.java)
            // A null type is stored as a null extra, which getStringExtra reads back as null, so
            // no analytics event is logged.
            intent.putExtra(EXTRA_NOTIFICATION_TYPE, notificationType)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activityComponentHolder(this) as AppComponent).activityComponent().inject(this)

        val action = intent.action
        Logger.log("Notification handler activity $action")

        val notificationType = intent.getStringExtra(EXTRA_NOTIFICATION_TYPE)
        if(notificationType != null) {
            analytics.logEvent("NotificationTap", mutableMapOf(Pair("notificationCampaign",  notificationType)))
        }

        routeAction(action)
        // Finishing right after routing keeps this activity out of the stack that was just
        // started.
        finish()
    }

    private fun routeAction(action: String?) {
        when (action) {
            ACTION_FREEMIUM_TEST_PAYWALL -> openFreemiumPaywall()
            ACTION_SWITCHER_TEST_PAYWALL -> openSwitcherPaywall()
            ACTION_ONBOARDING_FREE_ACTIVITIES -> openOnboardingActivities()
            ACTION_OPEN_STICKERBOOK -> openMainScreen()
            else -> {
                openMainScreen()
            }
        }
    }

    private fun openOnboardingActivities() {
        // TaskStackBuilder launches every added intent as one back stack, with the last intent
        // added shown on top.
        TaskStackBuilder.create(this)
            .addNextIntent(MainActivity.createIntent(this))
            .startActivities()
    }

    private fun openFreemiumPaywall() {
        // The paywall receives the offer manager and a "HomeScreen" string, and it sits above
        // MainActivity in the stack.
        TaskStackBuilder.create(this)
            .addNextIntent(MainActivity.createIntent(this))
            .addNextIntent(PaywallActivity.createIntent(this, inAppOfferManager, "HomeScreen"))
            .startActivities()
    }

    private fun openMainScreen() {
        TaskStackBuilder.create(this)
            .addNextIntent(MainActivity.createIntent(this))
            .startActivities()
    }

    private fun openSwitcherPaywall() {
        TaskStackBuilder.create(this)
            .addNextIntent(MainActivity.createIntent(this))
            .startActivities()
    }
}
