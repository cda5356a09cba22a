/*
 * Shows a notification permission screen at startup, then hands off to MainActivity. The Compose
 * content reaches the activity's private launcher, permission check and navigation through the
 * companion helpers. Dagger injection supplies permissionsManager, which both the check and the
 * result handler use. A non-empty permission result is stored before leaving, while dismissing the
 * screen leaves without storing anything.
 */
package org.tordanor.tordanor.ui.splash

import activities.BaseActivity
import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import designsystem.DialogScaffold
import di.AppComponent
import injection.Injector
import javax.inject.Inject
import org.tordanor.tordanor.ui.main.MainActivity
import sb.M_2
import services.PermissionsManager
import splash.SplashComponent

internal class SplashActivity : BaseActivity<SplashComponent>() {

    companion object SplashIntentFactory {
        fun createIntent(context: Context) =
            Intent(context, SplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

        internal fun getPermissionLauncher(activity: SplashActivity): ActivityResultLauncher<Array<String>> =
            activity.permissionLauncher

        internal fun checkNeedsNotificationPermission(activity: SplashActivity): Boolean =
            activity.needsNotificationPermission()

        internal fun goToMain(activity: SplashActivity) = activity.navigateToMain()

        private fun onPermissionsResult(activity: SplashActivity, permissions: Map<String, Boolean>) {
            // The multiple-permissions contract returns an empty map when the request is
            // cancelled, so the user stays on this screen; any other result is stored and then
            // leaves.
            if (permissions.isNotEmpty()) {
                activity.permissionsManager.storeResults(M_2.A(permissions))
                activity.navigateToMain()
            }
        }
    }

    @Inject lateinit var permissionsManager: PermissionsManager

    /**
     * Registered in a field initializer so registration happens before the activity is started,
     * which registerForActivityResult requires.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onPermissionsResult(this, it) }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so on API 32 this is false and
     * the screen reports the permission as granted.
     */
    private fun needsNotificationPermission() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !permissionsManager.isGranted(Manifest.permission.POST_NOTIFICATIONS)

    override fun createComponent() =
        DaggerSplashComponent.builder()
            .appDependencies((Injector.fromActivity(this) as AppComponent).appDependencies())
            .build()
            .also { it.inject(this) }

    override fun createContentView(): View {
        return ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                DialogScaffold.Content { PermissionContent(this@SplashActivity) }
            }
        }
    }

    /**
     * finish removes the splash from the back stack, so Back from MainActivity does not come back
     * here.
     */
    private fun navigateToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }
}
