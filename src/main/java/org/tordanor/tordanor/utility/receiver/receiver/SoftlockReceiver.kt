/*
 * Decides what to do when a SoftLock broadcast fires. A subscribed account stops the timer, a
 * foreground app restarts it, and otherwise a notification is shown through SoftLockTimerManager.
 * onIntentReceived injects dependencies and finds the config by action, then handleSoftLock reads
 * subscription state and picks exactly one branch.
 */
package org.tordanor.tordanor.utility.receiver.receiver

import notifications.NotificationConfig
import di.ComponentHolder
import android.content.Context
import android.content.Intent
import javax.inject.Inject
import org.tordanor.tordanor.manager.notifications.NotificationType
import org.tordanor.tordanor.manager.softlock.SoftLockTimerManager
import org.tordanor.tordanor.models.DataScope
import foreground.ForegroundManager
import receiver.BaseBroadcastReceiver
import utils.AppUtils
import timber.log.Timber

/**
 * This receiver targets [NotificationType.SoftLock] notifications.
 */
class SoftlockReceiver : BaseBroadcastReceiver() {

    @Inject
    lateinit var notificationConfigs: Set<@JvmSuppressWildcards NotificationConfig>

    @Inject
    lateinit var softLockTimerManager: SoftLockTimerManager

    @Inject
    lateinit var foregroundManager: ForegroundManager

    private fun handleSoftLock(notificationConfig: NotificationConfig) {
        // A missing account counts as not subscribed. The scope is closed before the when runs, so
        // the manager calls happen outside it.
        val isSubscribed = DataScope.get().use { scope ->
            scope.account?.isSubscribed() ?: false
        }

        when {
            // Branch order matters: subscription is checked before foreground state, so a
            // subscribed user in the foreground gets cancel, not reschedule.
            isSubscribed -> {
                // User is subscribed, cancel the timer and notifications.
                Timber.d("Cancel SoftLock timer & notifications, subscribed")
                softLockTimerManager.cancel()
            }
            foregroundManager.isInForeground() -> {
                // App is in foreground, restart the timer.
                Timber.d("App in foreground, reschedule notification")
                softLockTimerManager.reschedule()
            }
            else -> {
                // App is not in foreground, show the notification.
                Timber.d("App in background, show SoftLock notification")
                softLockTimerManager.showNotification(notificationConfig)
            }
        }
    }

    override fun onIntentReceived(context: Context, intent: Intent) {
        (AppUtils.application(context) as ComponentHolder).component().injectSoftlockReceiver(this)

        // When several configs share the action, the first in the set's iteration order wins.
        val notificationConfig = notificationConfigs.firstOrNull { it.type.action == intent.action }

        if (notificationConfig != null) {
            // A matched config of any other type is ignored with no log entry, unlike an unmatched
            // action, which is logged as an error.
            if (notificationConfig.type is NotificationType.SoftLock) {
                handleSoftLock(notificationConfig)
            }
        } else {
            Timber.e(IllegalStateException("Notification with action = ${intent.action} not found."))
        }
    }

    /**
     * createIntent sets the NotificationType action that onIntentReceived later matches against
     * the configs.
     */
    companion object {
        fun createIntent(context: Context, notificationType: NotificationType): Intent {
            return Intent(context, SoftlockReceiver::class.java).also {
                it.action = notificationType.action
            }
        }
    }

}
