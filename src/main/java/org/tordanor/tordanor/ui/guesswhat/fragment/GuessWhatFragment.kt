/*
 * Runs an exercise as an ordered list of steps, each shown as a child fragment in one container.
 * The presenter loads the steps and passes them to showSteps. Each child callback (skip, complete,
 * timeout, dismiss, recognition attempt, or an AwardNextEvent) reports the current step to the
 * presenter and shows the next one; moving past the last step finishes with success. Dependencies
 * come from Injector-provided components and from hosts found by walking up the parent fragments
 * and then the activity. The step index is saved with the instance state, and after a restore
 * showSteps no longer restarts at step 0.
 */
package org.tordanor.tordanor.ui.guesswhat.fragment

import animations.FragmentAnimations
import logging.Logger
import session.SessionComponentProvider
import guesswhat.GuessWhatConfig
import guesswhat.GuessWhatHost
import guesswhat.GuessWhatModule
import guesswhat.GuessWhatParams
import guesswhat.GuessWhatPresenter
import source.ExerciseSource
import answers.AnswersFragment
import answers.AnswersListener
import answers.AnswersModel
import exercisevideo.ExerciseVideoFragment
import exercisevideo.ExerciseVideoListener
import exercisevideo.ExerciseVideoModel
import guesswhatui.R
import databinding.GuessWhatBinding
import exercisecomponent.ExerciseComponentProvider
import injection.Injector
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import events.EventSubject
import events.EventSubjects
import content.ContentComponentProvider
import tracking.AnalyticsInteraction
import tracking.TimeTrackerHost
import tracking.TimeTrackerInteraction
import exercise.ExerciseHost
import award.AwardModel
import award.ModuleStepListener
import facts.FactModel
import verticalaward.AwardExerciseModel
import verticalaward.AwardNextEvent
import base.BaseFragment2
import org.tordanor.tordanor.commonui.ui.loading.LoaderFragment
import org.tordanor.tordanor.ui.award.fragment.AwardFragment
import org.tordanor.tordanor.ui.fact.fragment.FactFragment
import org.tordanor.tordanor.ui.fact.fragment.FactListener
import interaction.Interaction
import interaction.InteractionEvent
import interaction.InteractionHost
import loading.EventSource
import loading.LoaderModel
import data.DataComponentProvider
import network.NetworkComponentProvider
import javax.inject.Inject
import kotlin.random.Random

class GuessWhatFragment:
    BaseFragment2(), GuessWhatView,
    EventSource,
    ExerciseVideoListener,
    AnswersListener,
    FactListener, ModuleStepListener,
    InteractionHost, Interaction
{
    // Non-null only between onCreateView and onDestroyView.
    private var binding: GuessWhatBinding? = null
    // The !! throws if this is called outside the view's lifetime.
    private fun getBinding(): GuessWhatBinding = binding!!

    // Set by inject(this) in injectDependencies; onCreate reads it, so injection must have run
    // first or lateinit throws.
    @Inject
    lateinit var presenter: GuessWhatPresenter
    // Both interactions are assigned from the presenter in onCreate.
    private lateinit var analyticsInteraction: AnalyticsInteraction
    private lateinit var timeTrackerInteraction: TimeTrackerInteraction

    private lateinit var parentInteraction: Interaction


    // Index into steps of the step on screen; it is saved and restored under "currentStep".
    private var currentStep: Int = 0
    private var steps = listOf<GuessWhatStep>()
    // Cleared when restoring from saved state, so that showSteps does not commit step 0 again.
    private var autoStart: Boolean = true

    private var backgroundBitmap: Bitmap? = null


    override fun getBackgroundBitmap(): Bitmap? {
        return backgroundBitmap
    }

    // Chooses the argument builder by step type and casts step.model to the model that type
    // expects; a mismatched model throws ClassCastException.
    private fun createStepArguments(step: GuessWhatStep): Bundle {
        return Bundle().apply {
            putAll(when (step.type) {
                GuessWhatStep.Type.LOADER -> LoaderFragment.createArgs(step.model as LoaderModel)
                GuessWhatStep.Type.EXERCISE -> ExerciseVideoFragment.createArgs(step.model as ExerciseVideoModel, step.tag)
                GuessWhatStep.Type.ANSWERS -> AnswersFragment.createArgs(step.model as AnswersModel, step.tag)
                GuessWhatStep.Type.FACT -> FactFragment.createArgs(step.model as FactModel, step.tag)
                GuessWhatStep.Type.AWARD -> AwardFragment.newInstance(step.model as AwardModel)
                GuessWhatStep.Type.VERTICAL_AWARD -> org.tordanor.tordanor.ui.award.vertical.AwardFragment.newInstance(step.model as AwardExerciseModel)
            })
        }
    }

    // A fragment already held under the step's tag is reused, so the same step is not added twice;
    // otherwise a new instance is made for the type.
    private fun getOrCreateStepFragment(step: GuessWhatStep): Fragment {
        return childFragmentManager.findFragmentByTag(step.tag) ?: when (step.type) {
            GuessWhatStep.Type.LOADER -> LoaderFragment()
            GuessWhatStep.Type.EXERCISE -> ExerciseVideoFragment()
            GuessWhatStep.Type.ANSWERS -> AnswersFragment()
            GuessWhatStep.Type.FACT -> FactFragment()
            GuessWhatStep.Type.AWARD -> AwardFragment()
            GuessWhatStep.Type.VERTICAL_AWARD -> org.tordanor.tordanor.ui.award.vertical.AwardFragment()
        }
    }

    // An index equal to steps.size means the last step is done. For example, with 3 steps,
    // completing step 2 calls showStep(3), which finishes with true. This check comes before the
    // saved-state check, so finishing still happens after state is saved.
    private fun showStep(step: Int) {
        if (step >= steps.size) {
            Logger.instance.log("No more steps. End reached.")
            presenter.finish(true)
            return
        }

        // A navigation after state has been saved would be dropped, so the step stays where it is.
        if (childFragmentManager.isStateSaved) return
        // currentStep changes only when a navigation will actually be attempted.
        currentStep = step
        val currentStepModel = steps[step]

        val fragment = getOrCreateStepFragment(currentStepModel)
        fragment.arguments = createStepArguments(currentStepModel)
        commitStepFragment(fragment, currentStepModel)
    }

    private fun commitStepFragment(fragment: Fragment, step: GuessWhatStep) {
        try {
            // A fragment that is already visible takes its own transaction; any other fragment is
            // committed into fragment_container under the step's tag.
            if (fragment.isVisible) {
                childFragmentManager.beginTransaction().apply {
                    p(fragment)
                    j(fragment)
                    k()
                }
            } else {
                childFragmentManager.beginTransaction().apply {
                    // Loader and answers steps appear without the enter and exit animations; every
                    // other type uses them.
                    if (step.type != GuessWhatStep.Type.LOADER &&
                        step.type != GuessWhatStep.Type.ANSWERS) {

                        setCustomAnimations(
                            FragmentAnimations.enter,
                            FragmentAnimations.exit,
                            FragmentAnimations.popEnter,
                            FragmentAnimations.popExit
                        )
                    }

                    u(R.id.fragment_container, fragment, step.tag)
                    k()
                }
            }
        } catch (exception: IllegalStateException) {
            // The failed transaction is logged and dropped, but currentStep has already been set
            // to the new index by showStep.
            Logger.instance.log("State already saved. Ignoring navigation request.")
        }
    }

    // Completion is reported for the step being left before the next one is shown. metadata stays
    // null except for recognition attempts.
    private fun completeCurrentStep(metadata: Map<String, Any>? = null) {
        presenter.completeStep(steps[currentStep], metadata)
        showStep(currentStep + 1)
    }

    // The interaction, exercise and guess-what hosts are required and throw if no parent fragment
    // or activity provides them; the time-tracker host may be null.
    override fun injectDependencies() {
        // Look up each host in the parent fragments first, then in the activity.
        var interactionFragment = parentFragment
        while (interactionFragment != null && interactionFragment !is InteractionHost) {
            interactionFragment = interactionFragment.parentFragment
        }
        val interactionHost = interactionFragment as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException("No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity")
        parentInteraction = interactionHost.getInteraction()

        // -1, the default in createArguments, means no seed and uses Random.Default; any other
        // value, such as 42, gives a Random that yields the same sequence on every run.
        val seed = requireArguments().getInt("extra_random_seed", -1)
        // exerciseId, the exercise source and the config are required, and !! throws if they are
        // absent; packageId and stickerId may be null.
        val exerciseId = requireArguments().getString("exerciseId")!!
        val packageId = requireArguments().getString("packageId")
        val stickerId = requireArguments().getString("stickerId")
        val exerciseSource = requireArguments().getParcelable<ExerciseSource>("extra_exercise_source")!!
        val showSticker = requireArguments().getBoolean("extra_show_sticker", false)

        val randomSeed = if (seed != -1) Random(seed) else Random.Default

        // Reads as 0 when the key is absent.
        val startMillis = requireArguments().getLong("extra_exercise_millis")

        val guessWhatParams = GuessWhatParams(
            exerciseId = exerciseId,
            packageId = packageId,
            stickerId = stickerId,
            exerciseSource = exerciseSource,
            showSticker = showSticker,
            randomSeed = randomSeed,
            exerciseStartMillis = startMillis)

        // Injector.from(this) must implement each provider interface, or the cast throws.
        val builder = GuessWhatComponent.builder()
            .dataComponent((Injector.from(this) as DataComponentProvider).getDataComponent())
            .contentComponent((Injector.from(this) as ContentComponentProvider).getContentComponent())
            .networkComponent((Injector.from(this) as NetworkComponentProvider).getNetworkComponent())
            .exerciseComponent((Injector.from(this) as ExerciseComponentProvider).getExerciseComponent())
            .sessionComponent((Injector.from(this) as SessionComponentProvider).getSessionComponent())

        var exerciseFragment = parentFragment
        while (exerciseFragment != null && exerciseFragment !is ExerciseHost) {
            exerciseFragment = exerciseFragment.parentFragment
        }
        val exerciseHost = exerciseFragment as? ExerciseHost
            ?: requireActivity() as? ExerciseHost
            ?: throw IllegalStateException("No interaction ${ExerciseHost::class.simpleName} found in parent fragments or parent activity")
        val exerciseCallbacks = exerciseHost.getExerciseCallbacks()

        var timeTrackerFragment = parentFragment
        while (timeTrackerFragment != null && timeTrackerFragment !is TimeTrackerHost) {
            timeTrackerFragment = timeTrackerFragment.parentFragment
        }
        // No exception here: a missing time-tracker host reaches the module as null.
        val timeTrackerHost = timeTrackerFragment as? TimeTrackerHost
            ?: requireActivity() as? TimeTrackerHost

        var guessWhatFragment = parentFragment
        while (guessWhatFragment != null && guessWhatFragment !is GuessWhatHost) {
            guessWhatFragment = guessWhatFragment.parentFragment
        }
        val guessWhatHost = guessWhatFragment as? GuessWhatHost
            ?: requireActivity() as? GuessWhatHost
            ?: throw IllegalStateException("No interaction ${GuessWhatHost::class.simpleName} found in parent fragments or parent activity")
        val session = guessWhatHost.getGuessWhatSession()
        val config = requireArguments().getParcelable<GuessWhatConfig>("guess_what_config")!!

        // inject sets presenter, along with any other @Inject members.
        builder
            .module(GuessWhatModule(this, guessWhatParams, parentInteraction, exerciseCallbacks, timeTrackerHost, session, config))
            .build()
            .inject(this)
    }

    // Throws if read before onCreate has assigned it.
    override fun getTimeTrackerInteraction() = timeTrackerInteraction

    // Subject exposed through getEvents to satisfy EventSource.
    private val events = EventSubjects.create<Any>()

    fun setAnalyticsInteraction(analyticsInteraction: AnalyticsInteraction) {
        this.analyticsInteraction = analyticsInteraction
    }

    fun setTimeTrackerInteraction(timeTrackerInteraction: TimeTrackerInteraction) {
        this.timeTrackerInteraction = timeTrackerInteraction
    }

    override fun getAnalyticsInteraction() = analyticsInteraction

    override fun getEvents(): EventSubject<Any> {
        return events
    }

    override fun setBackgroundBitmap(bitmap: Bitmap?) {
        backgroundBitmap = bitmap
    }

    // A null message skips the toast, but the exercise still finishes with false.
    override fun onError(msg: String?) {
        if (msg != null)
            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
        presenter.finish(false)
    }

    // Closing, like an error, finishes with false; only running past the last step finishes with
    // true.
    override fun close() {
        presenter.finish(false)
    }

    override fun restart() {
        presenter.reset()
    }

    // Hides the loader and applies the background color. On a fresh start this shows step 0; after
    // a restore it only stores the list.
    override fun showSteps(bgColor: Int, steps: List<GuessWhatStep>) {
        getBinding().loaderView.visibility = View.GONE
        getBinding().root.background = ColorDrawable(bgColor)
        this.steps = steps

        if (autoStart) {
            showStep(0)
        }
    }

    // The presenter serves as both interactions and is attached once they are set.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setAnalyticsInteraction(presenter)
        setTimeTrackerInteraction(presenter)
        presenter.attach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = GuessWhatBinding.inflate(layoutInflater)
        return getBinding().root
    }

    // Clearing the binding means later getBinding calls throw instead of reaching a destroyed
    // view.
    override fun onDestroyView() {
        binding = null

        super.onDestroyView()
    }

    // Saved so onViewCreated can resume the same step index after recreation.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("currentStep", currentStep)
        super.onSaveInstanceState(outState)
    }

    // The presenter is stopped with "Exit" on every onStop, including when the fragment is only
    // put in the background.
    override fun onStop() {
        super.onStop()

        presenter.stop("Exit")
    }

    // On recreation the saved index is restored and auto-start is turned off. loadSteps runs in
    // both cases, so showSteps always receives the list again.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState != null) {
            currentStep = savedInstanceState.getInt("currentStep")
            autoStart = false
        }

        presenter.loadSteps()
    }

    // The skip, complete, timeout and dismiss callbacks ignore their flags and all advance the
    // same way.
    override fun onStepSkipped(automatic: Boolean) {
        completeCurrentStep()
    }

    override fun onStepComplete(automatic: Boolean) {
        completeCurrentStep()
    }

    override fun onStepTimeout(automatic: Boolean) {
        completeCurrentStep()
    }

    override fun onStepDismissed() {
        completeCurrentStep()
    }

    // The number of tries is the only metadata sent with a completion.
    override fun onRecognitionAttempt(recognitionInTries: Int, automatic: Boolean) {
        completeCurrentStep(mapOf("recognitionInTries" to recognitionInTries))
    }

    // Only AwardNextEvent is handled, as an automatic skip; other events are ignored.
    override fun onInteractionEvent(event: InteractionEvent) {
        when (event) {
            is AwardNextEvent -> {
                onStepSkipped(true)
            }
        }
    }

    // This fragment is its own Interaction for children that look up an InteractionHost.
    override fun getInteraction(): Interaction {
        return this
    }

    companion object {

        /**
         * The keys must match those read in injectDependencies. A randomSeed of -1 means unseeded,
         * and showSticker defaults to false.
         */
        fun createArguments(
            exerciseId: String,
            packageId: String?,
            source: ExerciseSource,
            stickerId: String? = null,
            showSticker: Boolean = false,
            startMillis: Long,
            guessWhatConfig: GuessWhatConfig,
            randomSeed: Int = -1) : Bundle {
            return bundleOf(
                "extra_exercise_source" to source,
                "exerciseId" to exerciseId,
                "packageId" to packageId,
                "stickerId" to stickerId,
                "extra_show_sticker" to showSticker,
                "extra_exercise_millis" to startMillis,
                "guess_what_config" to guessWhatConfig,
                "extra_random_seed" to randomSeed
            )
        }
    }

}
