/*
 * Runs one repeat exercise on screen. It turns its argument bundle and the hosts found up its
 * parent chain into an injected presenter and step delegate. Lifecycle calls and UI callbacks from
 * the presenter and the views are passed on to those two objects. The curtain and face mask views
 * are driven directly. Step changes always go through fragmentDelegate.advance, and finished steps
 * return to the presenter through stepListener. Injection must fill presenter before onCreate
 * reads it, and the binding exists only after onCreateView.
 */
package org.tordanor.tordanor.ui.repeatexercise.fragment

import analytics.AnalyticsComponentProvider
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.navigation.fragment.NavHostFragment
import base.BaseFragment2
import bindings.RepeatBinding
import content.ContentComponentProvider
import curtainstate.CurtainState
import data.DataComponentProvider
import events.EventListener
import exercise.ExerciseHost
import face.FaceAsset
import images.ImageSource
import injection.getComponentProvider
import interaction.Event
import interaction.Interaction
import interaction.InteractionHost
import javax.inject.Inject
import kotlin.random.Random
import network.NetworkComponentProvider
import org.tordanor.tordanor.ui.fact.fragment.PhotoView
import playback.RepeatPlayback
import playevents.PlayEvent
import progress.RepeatProgress
import reactive.Observable
import relay.RelayFactory
import repeat.PhotoMoment
import repeat.RedeemSource
import repeat.RepeatArgs
import repeat.RepeatConfig
import repeat.RepeatControls
import repeat.RepeatHost
import repeat.RepeatPresenter
import repeat.RepeatView
import repeatui.RepeatUi
import screen.RepeatScreen
import sheet.RepeatSheet
import source.ExerciseSource
import steps.FragmentDelegate
import steps.Step
import steps.StepCallback
import timer.TimerComponentProvider
import timing.TimerHost
import toolbar.ToolbarHost
import tracking.AnalyticsInteraction
import tracking.ScreenHost
import tracking.TimeTrackerInteraction

class RepeatFragment : BaseFragment2(), RepeatView, RepeatControls, RepeatPlayback, RepeatProgress, RepeatSheet,
    PhotoView,
    EventListener, RepeatScreen, RepeatUi, ToolbarHost, InteractionHost, Interaction, TimerHost {

    companion object {
        /**
         * Each key written here must match a key read in injectDependencies. The randomSeed
         * default of -1 means no fixed seed, and showSticker defaults to true here but is read
         * with a default of false if the key is absent.
         */
        fun createArgs(
            exerciseId: String,
            packageId: String?,
            source: ExerciseSource,
            showSticker: Boolean = true,
            startMillis: Long,
            repeatConfig: RepeatConfig,
            randomSeed: Int = -1
        ) = Bundle().apply {
            putString("exerciseId", exerciseId)
            putString("packageId", packageId)
            putParcelable("extra_exercise_source", source)
            putLong("extra_exercise_millis", startMillis)
            putBoolean("extra_show_sticker", showSticker)
            putParcelable("repeat_config", repeatConfig)
            putInt("extra_random_seed", randomSeed)
        }
    }

    @Inject
    lateinit var presenter: RepeatPresenter

    @Inject
    lateinit var fragmentDelegate: FragmentDelegate

    private var _binding: RepeatBinding? = null
    /**
     * Throws a NullPointerException if used before onCreateView has set _binding. onStop and
     * onDestroy therefore depend on the view having been created.
     */
    private val binding get() = _binding!!

    private lateinit var parentInteraction: Interaction

    override lateinit var analyticsInteraction: AnalyticsInteraction
    override lateinit var timeTrackerInteraction: TimeTrackerInteraction
    /**
     * eventRelay is declared below but is set during construction, so relay() is usable as soon as
     * the fragment exists.
     */
    override fun relay() = eventRelay

    private val eventRelay = RelayFactory.create<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The presenter serves both interactions. Reading either property before onCreate throws
        // an UninitializedPropertyAccessException.
        analyticsInteraction = presenter
        timeTrackerInteraction = presenter

        presenter.start()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = RepeatBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        // The presenter and delegate are torn down before the views they drive are reset, and
        // super.onDestroy runs last.
        presenter.onDestroy()
        fragmentDelegate.destroy()

        binding.curtainView.reset()
        binding.faceMaskView.dismiss()

        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The presenter and delegate write into the same bundle. onViewCreated hands that bundle
        // back to each of them through bind and restore.
        presenter.onSaveInstanceState(outState)
        fragmentDelegate.saveState(outState)

        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        binding.curtainView.clearAll()
        binding.faceMaskView.resetPosition()

        // "Exit" is the reason given to the presenter whenever the fragment stops, after the
        // curtain and mask are cleared.
        presenter.stop("Exit")

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This fails if no NavHostFragment is found under repeatNavHost in the inflated layout.
        val navHostFragment =
            childFragmentManager.findFragmentById(R.id.repeatNavHost) as NavHostFragment

        // The delegate is bound to the views, nav graph and saved state before presenter.restore
        // runs, so steps are already wired when the presenter restores.
        fragmentDelegate.bind(
            savedInstanceState = savedInstanceState,
            binding.curtainView,
            binding.faceMaskView,
            navHostFragment.navController,
            R.navigation.repeat_navigation,
            stepListener
        )

        presenter.restore(savedInstanceState)
    }

    override fun showMessage(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    override fun showRepeat(
        title: String,
        stickerFullAsset: ImageSource?,
        bgColor: Int,
        steps: List<Step>
    ) {
        // The loader is hidden as soon as the content arrives.
        binding.loaderView.visibility = View.GONE

        binding.root.background = ColorDrawable(bgColor)

        binding.curtainView.title = title

        // A null sticker leaves the curtain's title image untouched.
        stickerFullAsset?.let {
            binding.curtainView.setTitleImage(it)
        }

        // Steps reach navigation only through the delegate, and its callbacks come back via
        // stepListener.
        fragmentDelegate.setSteps(steps)
    }

    override fun onRepeatSkipped() {
        fragmentDelegate.advance(automatic = true)
    }

    override fun onPictureTaken(automatic: Boolean, pictureTaken: Boolean) {
        // The picture outcome travels in the extras under the key "pictureTaken", separate from
        // the automatic flag.
        fragmentDelegate.advance(
            automatic = automatic,
            extras = Bundle().apply {
                putBoolean("pictureTaken", pictureTaken)
            }
        )
    }

    override fun onPlay() {
        presenter.onPlay()
    }

    override fun pause() {
        presenter.pause()
    }

    override fun savePhoto(photoMomentResource: PhotoMoment, onSaved: (Boolean) -> Unit) {
        presenter.save(photoMomentResource, onSaved)
    }

    override fun onPhotoMoment(photoMomentResource: PhotoMoment) {
        presenter.onPhotoMoment(photoMomentResource)
    }

    override fun close() {
        // The curtain is reset before finishing with false. The exit path in stepListener finishes
        // with true instead.
        binding.curtainView.reset()

        presenter.finish(false)
    }

    override fun currentPhoto(): PhotoMoment? {
        return presenter.currentPhoto()
    }

    override fun hideCurtain() {
        binding.curtainView.hideUp()
    }

    override fun showDownCurtain() {
        // The face mask is dismissed before the curtain drops.
        dismissFaceMask()

        binding.curtainView.animateDown()
    }

    override fun showCurtainAnimated(startAnimation: Boolean) {
        binding.curtainView.showCurtain(startAnimation)
    }

    override fun onCurtainUp() {
        binding.curtainView.animateUp(delay = 0L)
    }

    override fun isCurtainDown(): Boolean =
        binding.curtainView.currentState == CurtainState.DOWN

    override fun dismissFaceMask() {
        binding.faceMaskView.dismiss()
    }

    override fun showFaceAssets(faceAssets: Map<FaceAsset, Drawable>) {
        binding.faceMaskView.setFaceAssets(faceAssets)
    }

    override fun resetFaceMask() {
        binding.faceMaskView.resetPosition()
    }

    override fun onError(msg: String?) {
        // A null message skips the toast, but the presenter is still finished with false.
        msg?.let {
            Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
        }

        presenter.finish(false)
    }

    override fun getCurtainViewStateObservable(): Observable<CurtainState> {
        return binding.curtainView.curtainViewStateObservable
    }

    /**
     * The fragment is its own Interaction, so hosts receive this same object.
     */
    override fun interaction(): Interaction = this

    override fun getCurtainViewCountDownObservable(): Observable<Int> {
        return binding.curtainView.curtainViewCountDownObservable
    }

    /**
     * Any PlayEvent ends the current repetition as automatic. All other events are ignored.
     */
    override fun onEvent(event: Event) = when (event) {
        is PlayEvent -> {
            onRepetitionEnd(true)
        }

        else -> {
        }
    }

    override fun retry() {
        presenter.retry()
    }

    override fun onRepetition(repetitionCount: Int, automatic: Boolean) {
        // The repetition count is passed as step metadata under "repetitionCount". For example, a
        // count of 3 gives mapOf("repetitionCount" to 3).
        fragmentDelegate.advance(
            automatic = automatic,
            metadata = mapOf("repetitionCount" to repetitionCount)
        )
    }

    override fun onRepeatEnd(automatic: Boolean) {
        // onRepeatEnd, onRepeatCancel, onRepeatDone, onRepetitionEnd and onRepeatRestart all
        // advance identically. Only the automatic flag reaches the delegate, so it cannot tell
        // them apart.
        fragmentDelegate.advance(automatic)
    }

    override fun onRepeatCancel(automatic: Boolean) {
        fragmentDelegate.advance(automatic)
    }

    override fun onRepeatDone(automatic: Boolean) {
        fragmentDelegate.advance(automatic)
    }

    override fun onRepetitionEnd(automatic: Boolean) {
        fragmentDelegate.advance(automatic)
    }

    override fun onRepeatRestart(automatic: Boolean) {
        fragmentDelegate.advance(automatic)
    }

    // Walks up the parent fragments, then falls back to the hosting activity
    private inline fun <reified T : Any> findParentInteraction(): T? {
        // Checks the nearest ancestor fragment first, so a closer fragment that implements T wins
        // over the activity. If none does, the activity is used when it implements T, otherwise
        // the result is null. requireActivity throws if the fragment is detached.
        var fragment = parentFragment
        while (fragment != null) {
            if (fragment is T) return fragment
            fragment = fragment.parentFragment
        }
        return requireActivity() as? T
    }

    /**
     * Turns a missing host into an IllegalStateException that names the wanted type.
     */
    private inline fun <reified T : Any> requireParentInteraction(): T =
        findParentInteraction<T>() ?: throw IllegalStateException(
            "No interaction ${T::class.simpleName} found in parent fragments or parent activity"
        )

    override fun injectDependencies() {
        // The parent host's interaction is stored in the field before the graph is built, because
        // RedeemSource reads it.
        val parentInteraction = requireParentInteraction<InteractionHost>()

        this@RepeatFragment.parentInteraction = parentInteraction.interaction()

        // -1 means no fixed seed was given
        val randomSeed = requireArguments().getInt("extra_random_seed", -1)

        // The !! calls on exerciseId, the source and repeat_config throw unless createArgs or an
        // equivalent bundle was supplied. A seed of 42 yields Random(42), which repeats the same
        // sequence each run, while -1 or a missing key yields Random.Default.
        val repeatArgs = RepeatArgs(
            exerciseId = requireArguments().getString("exerciseId")!!,
            packageId = requireArguments().getString("packageId"),
            source = requireArguments().getParcelable("extra_exercise_source")!!,
            showSticker = requireArguments().getBoolean("extra_show_sticker", false),
            random = if (randomSeed != -1)
                Random(randomSeed)
            else Random.Default,
            startMillis = requireArguments().getLong("extra_exercise_millis")
        )

        // The component combines the app-level providers with this RedeemSource, and inject fills
        // presenter and fragmentDelegate.
        DaggerRepeatComponent.builder()
            .data(getComponentProvider<DataComponentProvider>().component)
            .analytics(getComponentProvider<AnalyticsComponentProvider>().component)
            .content(getComponentProvider<ContentComponentProvider>().component)
            .network(getComponentProvider<NetworkComponentProvider>().component)
            .timer(getComponentProvider<TimerComponentProvider>().component)
            .redeemSource(
                RedeemSource(
                    return_listener = this,
                    view = this,
                    repeatArgs = repeatArgs,
                    interactionHost = this.parentInteraction,
                    exerciseSession = requireParentInteraction<ExerciseHost>().exerciseSession,
                    screenHost = findParentInteraction<ScreenHost>(),
                    timerHost = this,
                    repeatConfig = requireArguments().getParcelable("repeat_config")!!,
                    repeatDependencies = requireParentInteraction<RepeatHost>().repeatDependencies
                )
            )
            .build()
            .inject(this)
    }

    /**
     * Built at construction, so it is ready when onViewCreated passes it to the delegate.
     */
    private val stepListener = object : StepCallback {
        override fun onExit() {
            // Finishing through the step flow passes true, unlike close and onError.
            presenter.finish(true)
        }

        override fun onStepStarted(currentStep: Step, automatic: Boolean) {
            // ignore
        }

        override fun onStepFinished(step: Step, metadata: Map<String, Any>) {
            // Each finished step and its metadata are forwarded unchanged. Step starts are not
            // reported to the presenter.
            presenter.onStepFinished(step, metadata)
        }
    }
}
