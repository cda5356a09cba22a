/*
 * Routes app launches to the main screen. onCreate runs a coroutine that sets up distribution,
 * injects the analytics tracker and link handlers, logs any notification tap, resolves the
 * intent's link, then opens the main activity. Injection must come before either lateinit field is
 * read, or reading it throws.
 */
package org.tordanor.tordanor.ui.startup

import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import deeplink.LinkHandler
import di.AppComponentProvider
import injection.ComponentLookup
import javax.inject.Inject
import kotlinx.coroutines.launch
import navigation.Destination
import org.tordanor.tordanor.manager.AppDistribution
import org.tordanor.tordanor.ui.main.MainActivity

class StartupActivity : AppCompatActivity() {

    @Inject
    lateinit var analytics: Analytics

    @Inject
    lateinit var linkHandlers: Set<@JvmSuppressWildcards LinkHandler>

    companion object {
        // Builds an intent that clears the current task and starts a new one, carrying the
        // notification type that onCreate reports.
        fun createIntent(context: Context, type: String): Intent {
            val intent = Intent(context, StartupActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("extra_notification_type", type)

            return intent
        }
    }

    private fun openMainActivity(destination: Destination?) {
        val intent = MainActivity.newIntent(this, destination)

        startActivity(intent)
        // Zero for both animations opens the main screen with no transition.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            AppDistribution.setupUnityProcessor()
            DaggerStartupComponent.builder()
                .appComponent((ComponentLookup.fromActivity(this@StartupActivity) as AppComponentProvider).provideAppComponent())
                .build().inject(this@StartupActivity)

            // Launches without this extra, such as from the launcher, log no event.
            intent.getStringExtra("extra_notification_type")?.let { notificationName ->
                analytics.trackEvent("NotificationTap", mapOf("notificationCampaign" to notificationName))
            }

            // The first handler that accepts the link resolves where to navigate
            val destination = intent.data?.let {
                // With no intent data, or no handler accepting it, destination stays null.
                linkHandlers.firstOrNull { handler -> handler.canHandle(it) }?.handle(it)
            }

            openMainActivity(destination)
        }
    }
}
