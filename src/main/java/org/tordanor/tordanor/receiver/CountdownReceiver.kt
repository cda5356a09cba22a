/*
 * Turns countdown broadcasts into notifications, but only while the app is in the background. The
 * broadcast's action is matched against the injected NotificationConfig set. createIntent puts the
 * type's action on the intent, so that action string is the only link between a scheduled
 * broadcast and its config. Only the SwitcherTest and Freemium types get a tap target; any other
 * matched type is dropped without a notification.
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
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import javax.inject.Inject
import org.tordanor.tordanor.ui.notificationhandler.NotificationHandlerActivity
import lifecycle.ForegroundManager

class CountdownReceiver : BroadcastReceiver() {

  companion object {
    /**
     * Every notification this receiver shows is posted under this one id.
     */
    private const val NOTIFICATION_ID = 8

    fun createIntent(context: Context, notificationType: NotificationType) =
      Intent(context, CountdownReceiver::class.java).apply {
        action = notificationType.action
      }
  }

  @Inject lateinit var notificationsManager: NotificationsManager

  @Inject lateinit var notificationConfigs: Set<@JvmSuppressWildcards NotificationConfig>

  @Inject lateinit var notificationProvider: NotificationProvider

  @Inject lateinit var foregroundManager: ForegroundManager

  override fun onReceive(context: Context, intent: Intent) {
    (applicationOf(context) as ComponentHolder).component().injectCountdownReceiver(this)

    Timber.d("Broadcast received: ${intent.action}")

    if (foregroundManager.isForeground) {
      Timber.d("App is opened. Countdown notification ${intent.action} will not be shown.")
      return
    }

    // The first config whose type action equals the intent action is used. A null intent action
    // only matches a type whose action is also null.
    val notificationConfig = notificationConfigs.firstOrNull { it.type.action == intent.action }

    if (notificationConfig == null) {
      Timber.e(IllegalStateException("Notification with action = ${intent.action} not found."))
      return
    }

    val pendingIntent = createPendingIntent(context, notificationConfig)

    // A null pending intent means the type has no tap target here, so nothing is shown and nothing
    // is logged.
    pendingIntent?.let {
      val notification = notificationProvider.createNotification(notificationConfig.content, it)

      notificationsManager.show(NOTIFICATION_ID, notification)
    }
  }

  private fun createPendingIntent(context: Context, notificationConfig: NotificationConfig): PendingIntent? {
    // Content that is not text gives an empty string, which is still passed to the handler
    // activity.
    val text = (notificationConfig.content as? TextNotificationContent)?.text ?: ""
    return when (notificationConfig.type) {
      is NotificationType.SwitcherTest -> {
        // Request codes 32 and 42 keep the two pending intents separate. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing match with the latest text.
        PendingIntent.getActivity(
            context,
            32,
            NotificationHandlerActivity.createIntent(context, "action_switcher_test_paywall", text),
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        )
      }
      is NotificationType.Freemium -> {
        PendingIntent.getActivity(
          context,
          42,
          NotificationHandlerActivity.createIntent(context, "action_freemium_test_paywall", text),
          pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        )
      }
      else -> null
    }
  }
}
