/*
 * Shows a notification for whatever NotificationConfig matches the broadcast action, with no
 * foreground or account checks. It uses notification id 7 and a PendingIntent that opens
 * StartupActivity. createIntent builds the targeting intent, and onIntentReceived injects
 * dependencies, looks up the config and shows it, or logs an error for an unknown action.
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
import org.tordanor.tordanor.manager.softlock.SoftLockManager
import org.tordanor.tordanor.ui.startup.StartupActivity
import receiver.BaseBroadcastReceiver
import utils.AppUtils
import timber.log.Timber

class SwitcherTestReceiver: BaseBroadcastReceiver() {

    @Inject
    lateinit var softLockManager: SoftLockManager

    @Inject
    lateinit var notificationConfigs: Set<@JvmSuppressWildcards NotificationConfig>

    @Inject
    lateinit var notificationProvider: NotificationProvider

    @Inject
    lateinit var notificationsManager: NotificationsManager

    private fun createPendingIntent(context: Context,
                                    notificationConfig: NotificationConfig): PendingIntent {
        // Content that is not ContentWithId gives an empty id. Request code 32 is the same one
        // CountdownReceiver uses.
        val id = (notificationConfig.content as? ContentWithId)?.id ?: ""
        return PendingIntent.getActivity(context, 32,
                StartupActivity.newIntent(context, id), AppUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /**
     * Injection must precede the lookup because every injected field is lateinit. Unlike
     * CountdownReceiver, any config type is accepted, not only Countdown.
     */
    override fun onIntentReceived(context: Context, intent: Intent) {
        (AppUtils.application(context) as ComponentHolder).component().injectSwitcherTestReceiver(this)

        val notificationConfig = notificationConfigs.firstOrNull { it.type.action == intent.action }

        if (notificationConfig != null) {
            val resultPendingIntent = createPendingIntent(context, notificationConfig)
            val notification = notificationProvider.createNotification(notificationConfig.content, resultPendingIntent)
            // Id 7 is fixed, so it differs from the ids 1 and 8 used by the reminders and
            // countdown receivers.
            notificationsManager.show(7, notification)
        } else {
            Timber.e(IllegalStateException("Notification with action = ${intent.action} not found."))
        }
    }
    
    companion object {
        fun createIntent(context: Context, notificationType: NotificationType): Intent {
            return Intent(context, SwitcherTestReceiver::class.java).also {
                it.action = notificationType.action
            }
        }
    }

}
