/*
 * Shows a countdown notification for a broadcast, but only while the app is not in the foreground.
 * An intent built by createIntent carries a NotificationType action. onIntentReceived injects
 * dependencies, matches that action against the injected configs, and passes the config's content
 * plus a PendingIntent from createPendingIntent to the provider. It then shows the result through
 * the notifications manager.
 */
package org.tordanor.tordanor.utility.receiver.receiver

import provider.NotificationProvider
import notifications.NotificationConfig
import notifications.NotificationsManager
import notifications.ContentWithId
import di.ComponentHolder
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import javax.inject.Inject
import org.tordanor.tordanor.manager.notifications.NotificationType
import org.tordanor.tordanor.ui.startup.StartupActivity
import foreground.ForegroundManager
import receiver.BaseBroadcastReceiver
import utils.AppUtils
import timber.log.Timber

/**
 * This receiver targets [NotificationType.Countdown] notifications.
 */
class CountdownReceiver : BaseBroadcastReceiver() {

    @Inject
    lateinit var notificationConfigs: Set<@JvmSuppressWildcards NotificationConfig>

    @Inject
    lateinit var notificationProvider: NotificationProvider

    @Inject
    lateinit var notificationsManager: NotificationsManager

    @Inject
    lateinit var foregroundManager: ForegroundManager

    /**
     * Returns null for any non-Countdown config, which makes onIntentReceived skip showing
     * anything. Content that is not ContentWithId gives an empty id to StartupActivity.
     */
    private fun createPendingIntent(context: Context, notificationConfig: NotificationConfig): PendingIntent? {
        val id = (notificationConfig.content as? ContentWithId)?.id ?: ""
        return if (notificationConfig.type is NotificationType.Countdown) {
            PendingIntent.getActivity(context, 32, StartupActivity.newIntent(context, id), AppUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))
        } else {
            null
        }
    }

    override fun onIntentReceived(context: Context, intent: Intent) {
        (AppUtils.application(context) as ComponentHolder).component().injectCountdownReceiver(this)
        // run is inline, so each return inside it leaves onIntentReceived entirely rather than
        // just the lambda.
        Timber.run {
            d("Broadcast received: ${intent.action}")

            if (foregroundManager.isInForeground()) {
                d("App is opened. Countdown notification ${intent.action} will not be shown.")
                return
            }

            // The first config whose type action equals the intent action wins. With no match, an
            // error is logged and nothing is shown.
            val notificationConfig = notificationConfigs.firstOrNull { it.type.action == intent.action } ?: run {
                e(IllegalStateException("Notification with action = ${intent.action} not found."))
                return
            }

            val resultPendingIntent: PendingIntent? = createPendingIntent(context, notificationConfig)
            if (resultPendingIntent != null) {
                val notification = notificationProvider.createNotification(notificationConfig.content, resultPendingIntent)
                // Notification id 8 is fixed, unlike the 1 and 7 used by the reminders and
                // switcher receivers.
                notificationsManager.show(8, notification)
            }
        }
    }

    companion object {
        fun createIntent(context: Context, notificationType: NotificationType): Intent {
            return Intent(context, CountdownReceiver::class.java).also {
                it.action = notificationType.action
            }
        }
    }

}
