/*
 * Shows the review pop-up as a dialog fragment whose content is a nested navigation graph; it
 * injects its presenter through ReviewPopUpComponent, forwards child-screen events to that
 * presenter, and navigates when the presenter asks for the enjoy-app, feedback or why-options
 * screens. Closing through the exit button or back press reports the current screen before
 * dismissing. On view creation it either schedules BlurBackgroundTask for the view whose id came
 * in the arguments or falls back to a dimmed color.
 */
package org.tordanor.tordanor.ui.review.popup

import reviewpopup.ReviewPopUpModule
import reviewpopup.ReviewPopUpPresenter
import reviewpopup.ReviewPopUpView
import reviewsurvey.ReviewSurveyAnswer
import dialogs.BaseDialog
import logging.Logger
import navigation.NavOptionsFactory
import extensions.Injector
import extensions.ViewHelper
import app.R
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import touch.TouchTargetExpander
import touchtarget.TouchTarget
import touchtarget.TouchTargetInset
import databinding.ReviewPopUpBinding
import org.tordanor.tordanor.manager.language.LanguageManager
import di.AppComponent
import javax.inject.Inject

class ReviewPopUpDialog : BaseDialog(),
    ReviewPopUpView {

    private var _binding: ReviewPopUpBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding: ReviewPopUpBinding get() = _binding!!

    private val navController: NavController
        get() = (childFragmentManager.findFragmentById(R.id.reviewPopUpNavHost) as NavHostFragment).navController

    companion object {

        private const val EXTRA_BLUR_ID = "blurId"

        @JvmStatic
        fun getBindingFrom(dialog: ReviewPopUpDialog): ReviewPopUpBinding {
            return dialog.binding
        }

        fun createArguments(@IdRes blurViewId: Int): Bundle {
            return bundleOf(
                EXTRA_BLUR_ID to blurViewId
            )
        }

        @JvmStatic
        private fun onCloseClicked(dialog: ReviewPopUpDialog, view: View) {
            dialog.close()
        }

        @JvmStatic
        private fun onDestinationChanged(
            dialog: ReviewPopUpDialog,
            navController: NavController,
            destination: NavDestination,
            arguments: Bundle?
        ) {
            // Only these two destinations are reported; any other destination change is ignored.
            when (destination.id) {
                R.id.enjoyAppFragment -> {
                    dialog.presenter.onEnjoyAppShown()
                }
                R.id.whyOptionsFragment -> {
                    dialog.presenter.onWhyOptionsShown()
                }
            }
        }
    }

    @Inject
    lateinit var presenter: ReviewPopUpPresenter

    private fun injectDependencies() {
        val injector = Injector.component(this) as AppComponent
        ReviewPopUpComponent.builder()
            .appComponent(injector.dependencies())
            .module(ReviewPopUpModule(this))
            .build()
            .inject(this)
    }

    private fun close() {
        // Null or unknown destinations map to an empty string, so the presenter is still told
        // about the close.
        val clickedOn =
            when (navController.currentDestination?.id) {
                R.id.enjoyAppFragment -> "enjoyapp"
                R.id.whyOptionsFragment -> "whyoptions"
                else -> ""
            }

        presenter.onClosed(clickedOn)

        requireDialog().dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back press is routed through close so it is reported the same way as the exit button
        // rather than being a plain dismiss.
        return object : Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                close()
            }
        }
    }

    override fun onEnjoyAppYes() {
        presenter.onEnjoyAppYes()
    }

    override fun onEnjoyAppNo() {
        presenter.onEnjoyAppNo()
    }

    override fun showEnjoyAppPrompt() {
        // An action id is resolved against the current destination, unlike showWhyOptions, which
        // navigates straight to a destination id.
        navController.navigate(R.id.action_whyOptions_to_enjoyApp, null, NavOptionsFactory.standard())
    }

    override fun onRateAppClicked() {
        presenter.onRateAppClicked()
    }

    override fun showFeedbackPrompt() {
        navController.navigate(R.id.action_whyOptions_to_feedbackOptions, null, NavOptionsFactory.standard())
    }

    override fun showWhyOptions() {
        navController.navigate(R.id.whyOptionsFragment, null, NavOptionsFactory.standard())
    }

    override fun onReviewSuccess(showSuccess: Boolean) {
        presenter.onReviewSuccess(showSuccess)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Dependencies are injected in onCreate, before onViewCreated and the navigation listener
        // use presenter.
        injectDependencies()

        LanguageManager.applyLanguage(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = ReviewPopUpBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The fragment can outlive its view, so the binding is dropped here and getBindingFrom
        // must not be used afterwards.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TouchTargetExpander.expand(binding.root, TouchTarget(binding.cardView), TouchTargetInset(binding.cardView))

        binding.reviewPopUpExitButton.setOnClickListener { view -> onCloseClicked(this, view) }

        // getInt returns 0 when the key is absent, which is not View.NO_ID (-1); arguments from
        // createArguments with View.NO_ID select the dimmed fallback.
        val blurId = requireArguments().getInt(EXTRA_BLUR_ID)

        if (blurId != View.NO_ID) {
            val blurView = requireActivity().findViewById<View>(blurId)

            ViewHelper.runOnDraw(view,1, BlurBackgroundTask(view, this, blurView))
        } else {
            binding.ivBlur.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black_50))
        }

        navController.addOnDestinationChangedListener { controller, destination, arguments -> onDestinationChanged(this, controller, destination, arguments) }
    }

    override fun onSurveyAnswered(reviewSurveyAnswer: ReviewSurveyAnswer) {
        presenter.onSurveyAnswered(reviewSurveyAnswer)
    }

    override fun openIntent(intent: Intent) {
        val packageManager = requireContext().packageManager
        // MATCH_DEFAULT_ONLY limits the query to activities that accept implicit intents with
        // CATEGORY_DEFAULT; the dialog is dismissed whether or not one is found.
        val activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

        val isIntentSafe = activities.isNotEmpty()

        // Start an activity if it's safe
        if (isIntentSafe) {
            startActivity(intent)
            dismiss()
        } else {
            Logger.d("Can't open the required intent = $intent")
            dismiss()
        }
    }
}
