/*
 * Shows the switcher-test paywall notification for any broadcast whose action matches a config.
 * There is no foreground or type check. The notification always uses id 7, and its tap opens the
 * handler activity with action_switcher_test_paywall and the config's text, or an empty string for
 * content that is not text.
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
import org.tordanor.tordanor.manager.abtest.AbTestManager
import org.tordanor.tordanor.ui.notificationhandler.NotificationHandlerActivity

class SwitcherTestReceiver : BroadcastReceiver() {

  companion object {
    fun createIntent(context: Context, notificationType: NotificationType) =
      Intent(context, SwitcherTestReceiver::class.java).apply {
        action = notificationType.action
      }
  }

  @Inject lateinit var notificationsManager: NotificationsManager

  @Inject lateinit var notificationConfigs: Set<@JvmSuppressWildcards NotificationConfig>

  @Inject lateinit var notificationProvider: NotificationProvider

  @Inject lateinit var abTestManager: AbTestManager


  override fun onReceive(context: Context, intent: Intent) {
    (applicationOf(context) as ComponentHolder).component().injectSwitcherTestReceiver(this)

    // The first config whose type action equals the intent action is used, whatever its type.
    val notificationConfig = notificationConfigs.firstOrNull { it.type.action == intent.action }

    if (notificationConfig == null) {
      Timber.e(IllegalStateException("Notification with action = ${intent.action} not found."))
      return
    }

    val pendingIntent = createPendingIntent(context, notificationConfig)
    val notification = notificationProvider.createNotification(notificationConfig.content, pendingIntent)

    // Id 7 differs from the 8 that CountdownReceiver uses, even though both can show a
    // switcher-test notification.
    notificationsManager.show(7, notification)
  }

  private fun createPendingIntent(context: Context, notificationConfig: NotificationConfig): PendingIntent {
    val text = (notificationConfig.content as? TextNotificationContent)?.text ?: ""
    // Request code 32 is also used by CountdownReceiver for the same handler action, and
    // FLAG_UPDATE_CURRENT updates the extras of a matching pending intent.
    return PendingIntent.getActivity(
      context,
      32,
      NotificationHandlerActivity.createIntent(context, "action_switcher_test_paywall", text),
      pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
    )
  }
}
