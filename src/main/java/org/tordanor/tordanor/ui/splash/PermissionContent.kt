/*
 * Renders the notification permission screen for the splash activity. The enable button asks for
 * POST_NOTIFICATIONS through the activity's launcher only while it is still needed, and dismiss
 * goes straight to the main screen.
 */
package org.tordanor.tordanor.ui.splash

import android.Manifest
import androidx.compose.runtime.Composable
import splash.NotificationPermissionScreen

@Composable
internal fun PermissionContent(activity: SplashActivity) {
    val askNotificationPermission = {
        val isEnabled = SplashActivity.checkNeedsNotificationPermission(activity)
        if (isEnabled) {
            SplashActivity.getPermissionLauncher(activity)
                .launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        }
    }
    NotificationPermissionScreen(
        isPermissionGranted = !SplashActivity.checkNeedsNotificationPermission(activity),
        onEnablePermissionClick = askNotificationPermission,
        onDismissClick =  { SplashActivity.goToMain(activity) }
    )
}
