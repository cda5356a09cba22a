/*
 * Receives an incoming link intent and passes it to DynamicLinkPresenter. Acting as
 * DynamicLinkView, it opens whichever screen the presenter picks. Its component is built from the
 * application's MainComponent and injects the presenter. Each navigation method finishes this
 * activity, and onPause also finishes it, so it does not stay on the back stack.
 */
package org.tordanor.tordanor.ui.dynamiclink

import activities.BaseActivity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.app.TaskStackBuilder
import databinding.ActivityDynamicLinkBinding
import deeplink.Destination
import deeplink.DynamicLinkComponent
import deeplink.DynamicLinkModule
import deeplink.DynamicLinkPresenter
import deeplink.DynamicLinkView
import di.AppComponent
import injection.Injector
import javax.inject.Inject
import legal.LegalDocuments
import org.tordanor.tordanor.ui.legal.LegalActivity
import org.tordanor.tordanor.ui.main.MainActivity
import org.tordanor.tordanor.ui.review.ReviewActivity
import org.tordanor.tordanor.ui.splash.SplashActivity
import source.DeepLinkSource

class DynamicLinkActivity : BaseActivity<DynamicLinkComponent>(), DynamicLinkView {

    @Inject
    lateinit var presenter: DynamicLinkPresenter
    private lateinit var binding: ActivityDynamicLinkBinding

    /**
     * Casts the found provider to AppComponent, which throws ClassCastException if it is not one.
     * The presenter is injected only once this has run.
     */
    override fun createComponent(): DynamicLinkComponent =
        DaggerDynamicLinkComponent
            .builder()
            .mainComponent((Injector.findActivityProvider(this) as AppComponent).provideMainComponent())
            .dynamicLinkModule(DynamicLinkModule(this))
            .build()
            .also { it.inject(this) }

    override fun createContentView(): View {
        binding = ActivityDynamicLinkBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.handleIntent(intent)
    }

    override fun onDestroy() {
        // Releases the presenter before the activity's own teardown.
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Finishes the activity as soon as it leaves the foreground.
        if(!isFinishing) {
            finish()
        }
    }

    override fun openSplashScreen() {
        // NEW_TASK together with CLEAR_TASK removes the existing task, so the splash screen
        // becomes the only activity.
        startActivity(SplashActivity.newIntent(this)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    override fun openMainScreen() {
        // TaskStackBuilder starts MainActivity as the root of a fresh task, replacing what was
        // there.
        TaskStackBuilder.create(this@DynamicLinkActivity)
            .addNextIntent(MainActivity.newIntent(this@DynamicLinkActivity))
            .startActivities()
        finish()
    }

    /**
     * Same task reset as openMainScreen, but MainActivity also receives the destination to show.
     */
    override fun showDestination(destination: Destination) {
        TaskStackBuilder.create(this)
            .addNextIntent(MainActivity.newIntent(this, destination))
            .startActivities()
        finish()
    }

    override fun openReviewScreen() {
        // A plain startActivity, so the review screen opens on top of the current task.
        startActivity(ReviewActivity.newIntent(this, DeepLinkSource.DEEP_LINK))
        finish()
    }

    override fun openLegalScreen() {
        startActivity(LegalActivity.newIntent(this, LegalDocuments.privacyPolicy(), true))
        finish()
    }

    override fun close() {
        finish()
    }
}
