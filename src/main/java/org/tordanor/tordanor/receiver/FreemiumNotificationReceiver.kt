/*
 * Handles freemium broadcasts. It always reschedules the next freemium notification first. Then,
 * if the app is in the background and the action matches a config, it builds a notification whose
 * tap opens the handler activity with action_open_stickerbook. The First type is shown with id 1
 * unconditionally. The Second type is shown with id 2 only while FreemiumPaywall reports it is
 * enabled. Any other matched type is built but never shown.
 */
package org.tordanor.tordanor.receiver

import notifier.NotificationProvider
import notifier.NotificationType
import preferences.PreferencesManager
import notifications.NotificationConfig
import notifications.NotificationsManager
import notifications.TextNotificationContent
import extensions.applicationOf
import extensions.pendingIntentFlags
import timber.log.Timber
import di.ComponentHolder
import paywall.FreemiumPaywall
import scheduler.FreemiumNotificationScheduler
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import javax.inject.Inject
import org.tordanor.tordanor.models.FreemiumConfig
import org.tordanor.tordanor.ui.notificationhandler.NotificationHandlerActivity
import lifecycle.ForegroundManager

class FreemiumNotificationReceiver : BroadcastReceiver() {

  companion object {
    fun createIntent(context: Context, notificationType: NotificationType) =
      Intent(context, FreemiumNotificationReceiver::class.java).apply {
        action = notificationType.action
      }
  }

  @Inject lateinit var notificationsManager: NotificationsManager

  @Inject lateinit var notificationConfigs: Set<@JvmSuppressWildcards NotificationConfig>

  @Inject lateinit var notificationProvider: NotificationProvider

  @Inject lateinit var foregroundManager: ForegroundManager

  @Inject lateinit var freemiumConfig: FreemiumConfig

  @Inject lateinit var preferencesManager: PreferencesManager

  @Inject lateinit var freemiumNotificationScheduler: FreemiumNotificationScheduler

  override fun onReceive(context: Context, intent: Intent) {
    (applicationOf(context) as ComponentHolder).component().injectFreemiumNotificationReceiver(this)

    // A new paywall is built on each broadcast from the injected preferences and config.
    val freemiumPaywall = FreemiumPaywall(preferencesManager, freemiumConfig)

    Timber.d("Freemium Broadcast received: ${intent.action}")

    // Rescheduling runs before the foreground and config checks, so the next freemium broadcast is
    // still set up when nothing is shown.
    freemiumNotificationScheduler.reschedule()

    if (foregroundManager.isForeground) {
      Timber.d("App is opened. Countdown notification ${intent.action} will not be shown.")
      return
    }

    val notificationConfig = notificationConfigs.firstOrNull { it.type.action == intent.action }

    if (notificationConfig == null) {
      Timber.e(IllegalStateException("Notification with action = ${intent.action} not found."))
      return
    }

    val pendingIntent = createPendingIntent(context, notificationConfig)
    // The notification is built before the type check below, so it is also built for types that
    // end up not shown.
    val notification = notificationProvider.createNotification(notificationConfig.content, pendingIntent)

    // The type is compared with the Freemium.First and Freemium.Second objects; each has its own
    // notification id.
    if (notificationConfig.type == NotificationType.Freemium.First) {

      notificationsManager.show(1, notification)

    } else if (notificationConfig.type == NotificationType.Freemium.Second && freemiumPaywall.isEnabled) {

        notificationsManager.show(2, notification)

    }

  }

  private fun createPendingIntent(context: Context, notificationConfig: NotificationConfig): PendingIntent {
    val text = (notificationConfig.content as? TextNotificationContent)?.text ?: ""
    // Request code 45 with FLAG_UPDATE_CURRENT means each broadcast updates the same pending
    // intent's extras with the latest text.
    return PendingIntent.getActivity(
      context,
      45,
      NotificationHandlerActivity.createIntent(context, "action_open_stickerbook", text),
      pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
    )
  }
}
