/*
 * Handles reminder broadcasts. Each delivery may show a reminder notification and then asks
 * RemindersManager to schedule the next one, so reminders run as a chain of single events. The
 * intent's action selects a NotificationConfig, and the DataScope is read for an account and a
 * user. Only when both exist is the notification considered and the next reminder scheduled.
 */
package org.tordanor.tordanor.utility.receiver.receiver

import provider.NotificationProvider
import notifications.NotificationConfig
import notifications.NotificationsManager
import notifications.ContentWithId
import di.ComponentHolder
import reminders.RemindersManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import javax.inject.Inject
import org.tordanor.tordanor.manager.notifications.NotificationType
import org.tordanor.tordanor.models.DataScope
import org.tordanor.tordanor.ui.startup.StartupActivity
import receiver.BaseBroadcastReceiver
import utils.AppUtils
import timber.log.Timber

/**
 * This receiver shows reminder notifications and schedules the next reminder.
 */
class RemindersNotificationReceiver: BaseBroadcastReceiver() {

    @Inject
    lateinit var remindersManager: RemindersManager

    @Inject
    lateinit var notificationConfigs: Set<@JvmSuppressWildcards NotificationConfig>

    @Inject
    lateinit var notificationProvider: NotificationProvider

    @Inject
    lateinit var notificationsManager: NotificationsManager

    /**
     * Request code 46 keeps this PendingIntent apart from the 32 used by the countdown and
     * switcher receivers. Content that is not ContentWithId gives an empty id.
     */
    private fun createPendingIntent(context: Context, notificationConfig: NotificationConfig): PendingIntent {
        val id = (notificationConfig.content as? ContentWithId)?.id ?: ""
        return PendingIntent.getActivity(context, 46,
                StartupActivity.newIntent(context, id), AppUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))
    }

    override fun onIntentReceived(context: Context, intent: Intent) {
        (AppUtils.application(context) as ComponentHolder).component().injectRemindersNotificationReceiver(this)

        Timber.run {
            d("Reminders Broadcast received: ${intent.action}")

            val notificationConfig = notificationConfigs.firstOrNull { it.type.action == intent.action }

            if (notificationConfig != null) {
                // use closes the scope when the block ends, also when a call inside it throws.
                DataScope.get().use { scope ->
                    val account = scope.account

                    val user = scope.user

                    // Without both an account and a user, neither the notification nor the next
                    // reminder is handled, so no further reminder is scheduled from this receiver.
                    if (account != null && user != null) {
                        // The notification is skipped on unscheduled days, but scheduleNext below
                        // still runs, so the chain continues across those days.
                        if (remindersManager.isScheduledToday()) {
                            d("Show notification for today's day of week")
                            val resultPendingIntent = createPendingIntent(context, notificationConfig)
                            val notification = notificationProvider.createNotification(notificationConfig.content, resultPendingIntent)
                            notificationsManager.show(1, notification)
                        } else {
                            d("Today's day of week not scheduled for notification")
                        }

                        // Schedule the next reminder.
                        val result = remindersManager.scheduleNext()
                        d("Reminders updated for next event: %b", result)
                    } else {
                        d("no account or user")
                    }

                }
            } else {
                // An unknown action is only logged; no reminder is shown or scheduled.
                e(IllegalStateException("Notification with action = ${intent.action} not found."))
            }
        }
    }

    companion object {
        fun createIntent(context: Context, notificationType: NotificationType): Intent {
            return Intent(context, RemindersNotificationReceiver::class.java).also {
                it.action = notificationType.action
            }
        }
    }

}
