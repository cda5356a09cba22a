/*
 * Hosts the review flow: it builds its presenter through a ReviewComponent from the app component
 * and the ClickSource passed in its intent, adds ReviewInAppFragment into the root frame on first
 * creation, and forwards review success to the injected presenter.
 */
package org.tordanor.tordanor.ui.review

import tracking.ClickSource
import app.R
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import base.BaseActivity
import databinding.ReviewBinding
import org.tordanor.tordanor.ui.main.MainActivity
import org.tordanor.tordanor.ui.review.popup.inapp.ReviewInAppFragment
import di.AppComponent
import extensions.Injector
import reviewscreen.ReviewModule
import reviewscreen.ReviewPresenter
import reviewscreen.ReviewPresenterContract
import reviewscreen.ReviewView
import javax.inject.Inject

class ReviewActivity : BaseActivity<ReviewPresenter>(), ReviewView {

    override fun createPresenter(): ReviewPresenter {
        val injectionTarget = Injector.component(this) as AppComponent

        // The ClickSource extra is required, so the activity must be started with an intent from
        // createIntent.
        val component = ReviewComponent.builder()
                .appComponent(injectionTarget.dependencies())
                .module(ReviewModule(this, intent.getParcelableExtra(EXTRA_SOURCE)!!))
                .build()

        component.attach(this)

        return component
    }

    @Inject lateinit var presenter: ReviewPresenterContract

    private lateinit var binding: ReviewBinding

    companion object {
        private const val EXTRA_SOURCE = "source"

        fun createIntent(context: Context, clickSource: ClickSource): Intent {
            val intent = Intent(context, ReviewActivity::class.java)
            // CLEAR_TOP brings an existing ReviewActivity in the task forward and finishes the
            // activities above it instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(EXTRA_SOURCE, clickSource)
            return intent
        }
    }

    override fun onBackToMain() {
        MainActivity.openAsRoot(this)
        finish()
    }

    override fun onReviewSuccess(showSuccess: Boolean) {
        presenter.onReviewSuccess(showSuccess)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on first creation; after recreation the fragment manager restores the fragment
        // already added, and adding again would put a second copy in the frame.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.reviewRootFrame, ReviewInAppFragment.newInstance())
                    .commit()
        }
    }

    override fun createContentView(): View {
        binding = ReviewBinding.inflate(layoutInflater)
        return binding.root
    }
}
