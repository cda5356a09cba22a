/*
 * Hosts a survey inside a nested NavHostFragment and acts as both view and navigator for
 * SurveyPresenter. Injection builds the component after finding a SurveyInteraction among the
 * parent fragments or the activity. The presenter is started from onViewCreated, and its calls set
 * the progress and open the survey graph at a start chosen from the model. Lifecycle and saved
 * state are forwarded to the presenter, while the binding and any progress animation live only
 * between onCreateView and onDestroyView.
 */
package org.tordanor.tordanor.ui.surveys

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import databinding.SurveyBinding
import di.AppComponent
import fragments.BaseFragment2
import injection.Injector
import javax.inject.Inject
import kotlin.math.roundToInt
import navigation.DefaultNavOptions
import resources.R
import services.InputManager
import survey.DestinationProvider
import survey.SurveyBinder
import survey.SurveyInteraction
import survey.SurveyModel
import survey.SurveyNavigator
import survey.SurveyPresenter
import survey.SurveyView
import touch.TouchTarget
import views.TouchTargetExpander

internal class SurveyDelegateFragment : BaseFragment2(), SurveyView, SurveyNavigator {

    companion object SurveyDelegateFactory

    @Inject lateinit var presenter: SurveyPresenter
    @Inject lateinit var destinationProvider: DestinationProvider
    @Inject lateinit var inputManager: InputManager

    private var _binding: SurveyBinding? = null
    /**
     * Throws outside the span between onCreateView and onDestroyView, so view calls from the
     * presenter must arrive while the view exists.
     */
    private val binding: SurveyBinding get() = _binding!!

    /**
     * Looked up on each access rather than cached, so it follows whichever NavHostFragment the
     * child fragment manager holds.
     */
    private val navController: NavController
        get() {
            val fragment = childFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            return fragment.navController
        }

    private var activeAnimator: Animator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SurveyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TouchTargetExpander.expand(
            binding.root,
            TouchTarget(binding.btnClose),
            TouchTarget(binding.progressBar))
        binding.btnClose.setOnClickListener(::handleCloseClick)
        // Started only after the binding and close listener are in place, because view methods
        // such as showProgress read the binding.
        presenter.start()
    }

    private fun handleCloseClick(view: View) {
        presenter.onCloseClicked()
    }

    override fun onDestroyView() {
        // Cancelled before the binding is cleared, because a running update listener would
        // otherwise read the null binding and throw.
        activeAnimator?.cancel()
        _binding = null
        super.onDestroyView()
    }

    override fun hideKeyboard() {
        inputManager.hideKeyboard(requireView())
    }

    override fun showProgress(progressPercent: Float, progressText: String) {
        activeAnimator?.cancel()

        binding.progressLabel.setText(progressText)

        // progressPercent is taken as a fraction of max: with max 100 and 0.375, the product 37.5
        // rounds to 38.
        val progressMax = binding.progressBar.max
        val progressInt = (progressMax * progressPercent).roundToInt()

        // A root of zero height has not been laid out yet, so the value is set at once, with
        // nothing to animate.
        if (binding.root.height == 0) {
            binding.progressBar.progress = progressInt
        } else {
            // Animates from the bar's current value, so a cancelled animation continues from
            // wherever it stopped.
            val progressAnimator =
                ValueAnimator
                    .ofInt(binding.progressBar.progress, progressInt)
                    .apply { addUpdateListener(::onProgressAnimationUpdate) }
            progressAnimator.start()
            activeAnimator = progressAnimator
        }
    }

    private fun onProgressAnimationUpdate(animator: ValueAnimator) {
        // The cast holds because the animator was built with ofInt.
        binding.progressBar.progress = animator.getAnimatedValue() as Int
    }

    override fun navigateToDestination(model: SurveyModel) {
        val destination = destinationProvider.getDestinationId(model)
        val args = destinationProvider.getArguments(model)
        navController.navigate(destination, args, DefaultNavOptions.create())
    }

    override fun getQuestionModel(id: Int) = presenter.getQuestionModel(id)

    override fun injectDependencies() {
        val component = DaggerSurveyComponent.builder()
            .appDependencies((Injector.fromFragment(this) as AppComponent).appDependencies())

        // Walk up the parent fragments, then fall back to the activity.
        var container: Any? = parentFragment
        // Stops at the nearest ancestor that implements SurveyInteraction, or at null above the
        // top fragment.
        while (container != null && container !is SurveyInteraction) {
            container = (container as Fragment).parentFragment
        }
        if (container == null) {
            // An activity that does not implement the interface yields null here, which makes the
            // error below fire.
            container = requireActivity() as? SurveyInteraction
        }
        val interaction =
            container as? SurveyInteraction
                ?: error("No interaction ${SurveyInteraction::class.qualifiedName} found in parent fragments or parent activity")

        // inject fills the @Inject fields, so presenter, destinationProvider and inputManager can
        // be used only after this call.
        component.surveyBinder(SurveyBinder(this, interaction)).build().inject(this)
    }

    override fun openSurvey(model: SurveyModel) {
        val destination = destinationProvider.getDestinationId(model)
        val args = destinationProvider.getArguments(model)

        val fragment = childFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = fragment.navController

        // The start destination comes from the model and replaces whatever start survey_graph
        // declares; args go to that first screen.
        val navGraph =
            navController
                .navInflater
                .inflate(R.navigation.survey_graph)
                .apply { setStartDestination(destination) }

        navController.setGraph(navGraph, args)

        val callback = BackPressCallback(navController, this)
        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed; this
        // also means openSurvey needs a live view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        presenter.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onSurveyModelChanged(model: SurveyModel) {
        presenter.onSurveyModelChanged(model)
    }
}
