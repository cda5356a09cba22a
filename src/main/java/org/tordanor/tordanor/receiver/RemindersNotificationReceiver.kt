/*
 * Handles reminder alarms. After matching the intent action to a config, it opens the content data
 * manager and goes on only when both an account and a user exist. If RemindersManager reports
 * today as a scheduled day, it shows a notification with id 1 that opens action_open_stickerbook.
 * In either case it then asks RemindersManager to set up the next event. Unlike the countdown and
 * freemium receivers, it does not check whether the app is in the foreground.
 */
package org.tordanor.tordanor.receiver

import notifier.NotificationProvider
import notifier.NotificationType
import notifications.NotificationConfig
import notifications.NotificationsManager
import notifications.TextNotificationContent
import extensions.applicationOf
import extensions.pendingIntentFlags
import timber.log.Timber
import di.ComponentHolder
import reminders.RemindersManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import javax.inject.Inject
import org.tordanor.tordanor.models.ContentDataManager
import org.tordanor.tordanor.ui.notificationhandler.NotificationHandlerActivity

class RemindersNotificationReceiver : BroadcastReceiver() {

  companion object {
    fun createIntent(context: Context, notificationType: NotificationType) =
      Intent(context, RemindersNotificationReceiver::class.java).apply {
        action = notificationType.action
      }
  }

  @Inject lateinit var notificationsManager: NotificationsManager

  @Inject lateinit var notificationConfigs: Set<@JvmSuppressWildcards NotificationConfig>

  @Inject lateinit var notificationProvider: NotificationProvider

  @Inject lateinit var remindersManager: RemindersManager

  override fun onReceive(context: Context, intent: Intent) {
    (applicationOf(context) as ComponentHolder).component().injectRemindersNotificationReceiver(this)

    Timber.d("Reminders Broadcast received: ${intent.action}")

    val notificationConfig = notificationConfigs.firstOrNull { it.type.action == intent.action }

    if (notificationConfig == null) {
      Timber.e(IllegalStateException("Notification with action = ${intent.action} not found."))
      return
    }

    // use closes the data manager when the block ends, even if it throws, so account and user are
    // only read inside the block.
    ContentDataManager.instance().use { contentDataManager ->

      val account = contentDataManager.account
      val user = contentDataManager.user

      // Without an account or user, no notification is shown and the next event is not set up, so
      // reminders stop until something else schedules them.
      if(account != null && user != null) {

        if (remindersManager.isScheduledToday()) {
          Timber.d("Show notification for today's day of week")

          val pendingIntent = createPendingIntent(context, notificationConfig)
          val notification = notificationProvider.createNotification(notificationConfig.content, pendingIntent)

          notificationsManager.show(1, notification)

        } else
          Timber.d("Today's day of week not scheduled for notification")

        // This runs after the today check whether or not a notification was shown; the returned
        // flag is only logged.
        val updated = remindersManager.updateNextEvent()
        Timber.d("Reminders updated for next event: %b", updated)

      } else
        Timber.d("no account or user")
    }
  }

  private fun createPendingIntent(context: Context, notificationConfig: NotificationConfig): PendingIntent {
    val text = (notificationConfig.content as? TextNotificationContent)?.text ?: ""
    // Request code 46 separates this pending intent from the freemium one, which uses the same
    // handler action with code 45.
    return PendingIntent.getActivity(
      context,
      46,
      NotificationHandlerActivity.createIntent(context, "action_open_stickerbook", text),
      pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
    )
  }
}
