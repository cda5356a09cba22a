/*
 * Reacts to soft-lock timer broadcasts by picking one of three SoftLockTimerManager actions. A
 * matching config of type SoftLock is required, and other matched types are ignored. Subscription
 * is checked before foreground state. A subscribed user has the timer cancelled, a non-subscriber
 * in the foreground has it rescheduled, and a non-subscriber in the background is shown the
 * soft-lock notification.
 */
package org.tordanor.tordanor.receiver

import notifier.NotificationType
import notifications.NotificationConfig
import timber.log.Timber
import extensions.applicationOf
import di.ComponentHolder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import javax.inject.Inject
import org.tordanor.tordanor.manager.SoftLockTimerManager
import org.tordanor.tordanor.models.ContentDataManager
import lifecycle.ForegroundManager

class SoftlockReceiver : BroadcastReceiver() {

  companion object {
    fun createIntent(context: Context, notificationType: NotificationType) =
      Intent(context, SoftlockReceiver::class.java).apply {
        action = notificationType.action
      }
  }

  @Inject lateinit var notificationConfigs: Set<@JvmSuppressWildcards NotificationConfig>

  @Inject lateinit var softLockTimerManager: SoftLockTimerManager

  @Inject lateinit var foregroundManager: ForegroundManager

  override fun onReceive(context: Context, intent: Intent) {
    (applicationOf(context) as ComponentHolder).component().injectSoftlockReceiver(this)

    // Only the action is compared, so a broadcast with an unknown action is logged as an error and
    // dropped.
    val notificationConfig = notificationConfigs.firstOrNull { it.type.action == intent.action }

    if (notificationConfig == null) {
      Timber.e(IllegalStateException("Notification with action = ${intent.action} not found."))
      return
    }

    if (notificationConfig.type is NotificationType.SoftLock) {
      handleSoftLock(notificationConfig)
    }
  }

  private fun handleSoftLock(notificationConfig: NotificationConfig) {

    // The data manager is closed by use before the branch runs. A missing account counts as not
    // subscribed.
    val isSubscribed = ContentDataManager.instance().use { contentDataManager ->
      contentDataManager.account?.hasAnyOwnership() ?: false
    }

    when {
      isSubscribed -> {
        Timber.d("Cancel SoftLock timer & notifications, subscribed")
        softLockTimerManager.cancel()
      }
      // Rescheduling instead of showing postpones the notification until a later broadcast finds
      // the app in the background.
      foregroundManager.isForeground -> {
        Timber.d("App in foreground, reschedule notification")
        softLockTimerManager.reschedule()
      }
      else -> {
        Timber.d("App in background, show SoftLock notification")
        softLockTimerManager.showSoftLockNotification(notificationConfig)
      }
    }
  }

}
