/*
 * Runs a repeat-exercise screen that loops a video from a local file in an ExoPlayer next to a
 * grabbed face image, and shows a speech-recognition panel between plays. PlayerPresenter drives
 * the screen: the fragment forwards lifecycle, permission, speech and button events to it, and the
 * presenter calls back through view methods such as showFaceGrab, setVideoAsset, transitionOut and
 * startPlayback. preparePlayer builds the player lazily once a video path is known. releasePlayer
 * tears it down on stop or view destruction and saves the item and position, so the next build
 * resumes there. transitionOut slides the panel up over a blurred snapshot of the last frame;
 * slideOutAndFade slides it down, fades the blur and restarts playback.
 */
package org.tordanor.tordanor.ui.repeatexercise.fragment.personalisedVideo

import analytics.AnalyticsComponentProvider
import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updateMargins
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import app.ApplicationComponentProvider
import asset.LocalAsset
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.MediaItem
import config.Environment
import content.ContentComponentProvider
import data.DataComponentProvider
import databinding.PersonalisedPlayerBinding
import errors.ErrorStringsProvider
import exercise.ExerciseFragment
import extensions.animateVisibility
import extensions.expandTouchTargets
import extensions.stopAnimation
import facegrab.FaceGrabImage
import idle.IdlingViewManager
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import network.NetworkComponentProvider
import org.tordanor.tordanor.commonui.manager.personalisedVideo.PersonalisedVideoManager
import org.tordanor.tordanor.commonui.views.pointingHand.HandPointingButton
import org.tordanor.tordanor.commonui.views.pointingHand.PointingHandConfig
import permission.PermissionWarningBuilder
import permission.PermissionWarningManager
import player.PlayerDependencies
import player.PlayerInteraction
import player.PlayerModel
import player.PlayerPresenter
import screen.ScreenMode
import service.ServiceComponentProvider
import style.ButtonStyle
import style.ScreenStyle
import style.applyStyle
import theme.R
import touch.TouchTarget
import util.componentProvider
import util.dp
import util.dpToPx
import warning.BannerWarning
import warning.DialogWarning
import timber.log.Timber
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import coil.Coil
import coil.memory.MemoryCache
import coil.request.ImageRequest
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import androidx.media3.common.C

/**
 * Acts as the presenter's view. It forwards events to PlayerPresenter and carries out its calls,
 * relying on the supertypes for lifecycle hooks, screenMode, permission checks and the error
 * dialog.
 */
class PersonalisedPlayerFragment : ExerciseFragment(), PhotoView {

    companion object {
        /**
         * Held in the companion, so the debug switch state is shared by every instance and
         * outlives view recreation while the process lives.
         */
        private var debugEnabled = false

        /**
         * The keys "model" and "tag" must match the ones injectDependencies reads with !!. A
         * fragment created without these arguments fails during injection.
         */
        fun createArgs(model: PlayerModel, tag: String) = bundleOf(
            "model" to model,
            "tag" to tag
        )
    }

    @Inject
    lateinit var environment: Environment

    @Inject
    lateinit var presenter: PlayerPresenter

    @Inject
    lateinit var permissionWarningBuilder: PermissionWarningBuilder

    @Inject
    lateinit var permissionWarningManager: PermissionWarningManager

    @Inject
    lateinit var errorStringProvider: ErrorStringsProvider

    /**
     * Buttons are registered with this manager in showFaceGrab only when idling is requested, and
     * onDestroyView clears it.
     */
    @Inject
    override lateinit var idlingViewManager: IdlingViewManager

    /**
     * Set in onCreateView and nulled as the very last step of onDestroyView, so every teardown
     * step before that can still use viewBinding.
     */
    private var binding: PersonalisedPlayerBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val viewBinding get() = binding!!

    /**
     * Null means no live player. preparePlayer builds one only while this is null, and
     * releasePlayer always sets it back to null.
     */
    private var player: ExoPlayer? = null

    /**
     * Set by setVideoAsset. preparePlayer does nothing while it is null, and an unchanged path
     * makes setVideoAsset return early.
     */
    private var videoPath: String? = null

    /**
     * Mirrors the player's own flag through onPlayWhenReadyChanged. A player rebuilt after release
     * therefore starts playing or paused, as the old one was.
     */
    private var playWhenReady = false

    /**
     * C.INDEX_UNSET means no saved position.
     */
    private var resumeItemIndex = C.INDEX_UNSET

    /**
     * Playback position in milliseconds, clamped to at least 0 when saved. It is only applied when
     * resumeItemIndex is set.
     */
    private var resumePosition = 0L

    /**
     * Buffer polling started by preparePlayer. It is disposed once buffering reaches 100 percent,
     * and again by releasePlayer.
     */
    private var bufferDisposable: Disposable? = null

    /**
     * The blur fade-in from transitionOut. It is cancelled before a new one starts and in
     * cancelAnimations.
     */
    private var fadeAnimator: ViewPropertyAnimator? = null

    /**
     * Shared by slideUpPanel and slideDownPanel, so starting either slide stops the other first.
     */
    private var translateAnimator: ObjectAnimator? = null

    /**
     * The face pulse. playPulseAnimation checks isRunning on it so overlapping calls do not stack.
     */
    private var rotateAnimatorSet: AnimatorSet? = null

    /**
     * Assigned only when showFaceGrab sees ButtonStyle.Colored. Staying null sends showHandPointer
     * to the delayed auto-next path and makes transitionOut show ibNext.
     */
    private var handPointingButton: HandPointingButton? = null

    /**
     * A single instance, so releasePlayer removes exactly the listener that preparePlayer added.
     */
    private val playerListener = PlayerEventListener()

    /**
     * Posts the delayed auto-next on the main thread. onStopInternal removes all its callbacks so
     * a pending onNext cannot fire after stop.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = PersonalisedPlayerBinding.inflate(inflater, container, false).run {
        binding = this
        root
    }

    /**
     * Teardown order matters. Recognition callbacks are dropped, the slide is stopped and the
     * player is released while the binding still exists; only then does super run and the binding
     * get cleared.
     */
    override fun onDestroyView() {
        with(viewBinding) {
            recognition.cancel()
            recognition.setOnRecognitionBubblePopped(null)
            recognition.release()
        }
        // A panel slide still running would otherwise end after the binding is cleared.
        translateAnimator?.removeAllListeners()
        translateAnimator?.cancel()

        // Must run before binding is cleared, because releasePlayer snapshots the player view into
        // ivFirstFrame.
        releasePlayer()

        idlingViewManager.clear()

        super.onDestroyView()

        binding = null
    }

    /**
     * The presenter hears onResume only when this page is the active one.
     */
    override fun onResume() {
        if (isActivePage()) {
            presenter.onResume()
        }

        // The record-audio permission is rechecked on every resume, whether or not the page is
        // active.
        checkPermissions(hasPermission = isPermissionGranted(Manifest.permission.RECORD_AUDIO))

        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the pause button is expanded here. A dialog warning below repeats the call with the
        // warning container added.
        viewBinding.root.expandTouchTargets(
            TouchTarget(viewBinding.pauseButton),
        )

        viewBinding.recognition.setOnRecognitionBubblePopped {
            presenter.onBubblePopped()
        }

        // A null from build adds no warning view. Otherwise the warning is handed to the manager
        // and placed in warningContainer.
        permissionWarningBuilder.build(requireContext())?.let { banner ->
            permissionWarningManager.setWarningView(banner)

            when (banner) {
                is BannerWarning -> {
                    // For a banner, the container's constraint layout params are rewritten,
                    // including a 16dp top margin.
                    viewBinding.warningContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
                        i = -1
                        j = viewBinding.pauseButton.id
                        updateMargins(top = requireContext().dpToPx(16f))
                        T = requireContext().dpToPx(616f)
                    }
                }
                is DialogWarning -> {
                    viewBinding.root.expandTouchTargets(
                        TouchTarget(viewBinding.pauseButton),
                        TouchTarget(viewBinding.warningContainer),
                    )
                }
            }

            // The built warning must also be a View, or this cast throws.
            viewBinding.warningContainer.addView(banner as View)
        }

        // Attached to the view lifecycle scope, which is cancelled when the view is destroyed, not
        // when the fragment is.
        presenter.attach(viewLifecycleOwner.lifecycleScope)

        setupDebugControls()
    }

    /**
     * Playback restarts only after two steps finish in turn: first the 500ms panel slide-down,
     * then the 250ms blur fade. The sound indicator returns to scale 1 at the same time.
     */
    override fun slideOutAndFade() {
        viewBinding.recognition.hide()

        viewBinding.sound.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(100L)
            .start()


        fun fadeOutRecognitionBlur() {
            viewBinding.recognitionBlurIv.animate()
                .alpha(0f)
                .setDuration(250)
                .withEndAction {
                    // Hidden after reaching alpha 0 so the overlay no longer covers the player.
                    // startPlayback then shows the player and pause button.
                    viewBinding.recognitionBlurIv.isVisible = false
                    startPlayback()
                }.start()
        }

        slideDownPanel {
            fadeOutRecognitionBlur()
        }
    }

    override fun stopRecognitionBubble() {
        viewBinding.recognition.stop()
    }

    override fun cancelRecognitionAnimations() {
        cancelAnimations()
        resetBubble()
    }

    override fun startPulseAnimation() {
        playPulseAnimation()
    }

    /**
     * Applies the screen mode and idling, shows the face bitmap and fits it to faceRect. It then
     * wires whichever next button the style selects, plus the pause button.
     */
    override fun showFaceGrab(
        faceGrabImage: FaceGrabImage,
        screenStyle: ScreenStyle,
        idlingButtons: Boolean
    ) {
        applyScreenMode(screenStyle.screenMode)
        setIdlingEnabled(idlingButtons)

        viewBinding.childFaceIv.apply {
            setImageBitmap(faceGrabImage.bitmap)

            // fitFace needs the view's final size. If layout is pending or has not happened yet,
            // fitting waits for the next layout pass.
            if (isLaidOut && !isLayoutRequested) {
                PersonalisedVideoManager.fitFace(
                    viewBinding.childFaceIv,
                    faceGrabImage.faceRect
                )
            } else {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removed at once so the face is fitted only on the first layout change,
                        // not on every later resize.
                        v.removeOnLayoutChangeListener(this)

                        PersonalisedVideoManager.fitFace(
                            viewBinding.childFaceIv,
                            faceGrabImage.faceRect
                        )
                    }
                })
            }
        }

        // Only the Colored style sets handPointingButton; the Plain style wires ibNext and leaves
        // the field unchanged.
        when (val buttonStyle = screenStyle.buttonStyle) {
            is ButtonStyle.Colored -> {
                handPointingButton = viewBinding.handNextButton
                handPointingButton?.setButtonColor(buttonStyle.color)
                handPointingButton?.setOnClickListener {
                    // Clicking disables the button so a second tap cannot call onNext again. User
                    // taps pass false, while the automatic paths pass true.
                    it.isClickable = false

                    handPointingButton?.stopPointing()
                    presenter.onNext(false)
                }
            }
            is ButtonStyle.Plain -> {
                viewBinding.ibNext.setOnClickListener {
                    it.isClickable = false
                    presenter.onNext(false)
                }
            }
        }

        viewBinding.pauseButton.applyStyle(screenStyle.pauseButtonStyle)
        viewBinding.pauseButton.setOnClickListener {
            presenter.onPauseClicked()
        }

        // Both pause and ibNext become idling views, even when the Colored style supplied the next
        // button.
        if (idlingButtons) {
            idlingViewManager.addIdlingView(viewBinding.pauseButton)
            idlingViewManager.addIdlingView(viewBinding.ibNext)
        }
    }

    /**
     * A repeated path returns without touching the player, so presenter calls carrying the same
     * asset do not rebuild it.
     */
    override fun setVideoAsset(videoAsset: LocalAsset) {
        if (videoPath == videoAsset.path) {
            return
        }

        videoPath = videoAsset.path

        // Looks up a bitmap cached under the asset id in Coil's memory cache. On a miss,
        // ivFirstFrame is left as it is.
        val bitmap = Coil.imageLoader(requireContext())
            .memoryCache
            ?.get(MemoryCache.Key(videoAsset.id))
            ?.bitmap

        if (bitmap != null) {
            val request = ImageRequest.Builder(viewBinding.ivFirstFrame.context)
                .data(bitmap)
                .target(viewBinding.ivFirstFrame)
                .build()

             Coil.imageLoader(viewBinding.ivFirstFrame.context).enqueue(request)
        }

        // Builds the player only if none exists. An asset change while a player is live keeps the
        // old player.
        preparePlayer()
    }

    /**
     * Builds the Dagger component from the app's shared components plus per-screen
     * PlayerDependencies. The !! on "tag" and "model" throws if createArgs was not used. If
     * neither a parent fragment nor the activity implements PlayerInteraction, error throws
     * IllegalStateException.
     */
    override fun injectDependencies():Unit = DaggerPersonalisedVideoComponent.builder()
        .applicationComponent(componentProvider<ApplicationComponentProvider>().applicationComponent())
        .dataComponent(componentProvider<DataComponentProvider>().dataComponent())
        .contentComponent(componentProvider<ContentComponentProvider>().contentComponent())
        .analyticsComponent(componentProvider<AnalyticsComponentProvider>().analyticsComponent())
        .serviceComponent(componentProvider<ServiceComponentProvider>().serviceComponent())
        .networkComponent(componentProvider<NetworkComponentProvider>().networkComponent())
        .dependencies(
            // Check if there is a parent fragment which implements our interaction interface, if not get the activity.
            PlayerDependencies(
            screen = this,
            tag = requireArguments().getString("tag")!!,
            model = requireArguments().getParcelable<PlayerModel>("model")!!,
            interaction = generateSequence(parentFragment as Fragment?) { it.parentFragment }.filterIsInstance<PlayerInteraction>().firstOrNull()
                ?: requireActivity() as? PlayerInteraction
                ?: run { error("No interaction ${PlayerInteraction::class.simpleName} found in parent fragments or parent activity") },
            permissionProvider = this
        ))
        .build().inject(this)

    override fun onStartInternal() {
        presenter.onStart()
    }

    override fun onPermissionResult(permissionResult: Map<String,Boolean>) {
        presenter.onPermissionResult(permissionResult)
    }

    /**
     * preparePlayer is a no-op when a player already exists or no video path is set yet.
     */
    override fun onFragmentResumed() {
        presenter.onShown()

        preparePlayer()

        stopRecognitionBubble()
    }

    override fun startRecognition() {
        viewBinding.recognition.start()
    }

    /**
     * The pause button fades in on resume and out on pause, around the base class handling.
     */
    override fun onResumeInternal() {
        viewBinding.pauseButton.animateVisibility(true)

        super.onResumeInternal()
    }

    override fun onPauseInternal() {
        presenter.onPause()

        viewBinding.pauseButton.animateVisibility(false)

        super.onPauseInternal()
    }

    /**
     * On the initial check the warning manager is reset before the grant state is applied.
     */
    override fun onPermissionsChecked(init: Boolean, hasPermission: Boolean) {
        if (init) permissionWarningManager.reset()
        permissionWarningManager.setPermissionGranted(hasPermission)
    }

    override fun onSpeechStart() {
        presenter.onSpeechStart()
    }

    override fun onSpeechEnd() {
        presenter.onSpeechEnd()
    }

    /**
     * Each call emits particles and, when a scale is given, animates the sound view to it over
     * 100ms. A null scale leaves the sound view unchanged.
     */
    override fun showSoundLevel(numParticles: Int, soundLevelScale: Float?) {
        viewBinding.recognition.emitParticles(numParticles)

        soundLevelScale?.toFloat()?.let { scale ->
            viewBinding.sound.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(100L)
                .start()
        }
    }

    /**
     * With the colored button, the pointing hand runs with these delays and its completion
     * advances with onNext(true). Without it, no pointer is shown, only autoClickDelay is used,
     * and onNext(true) is posted after that many milliseconds.
     */
    override fun showHandPointer(scaleDelay: Long, scaleRepeats: Int, handDelay: Long, autoClickDelay: Long) {
        if (handPointingButton != null) {
            handPointingButton?.startPointing(
                viewBinding.root.id,
                childFragmentManager,
                PointingHandConfig.defaultConfig(),
                false,
                scaleDelay,
                scaleRepeats,
                handDelay,
                autoClickDelay
            ) {
                handPointingButton?.stopPointing()
                presenter.onNext(true)
            }
        } else {
            handler.postDelayed({
                presenter.onNext(true)
            }, autoClickDelay)
        }
    }

    /**
     * Only fullscreen mode yields a target: the root while the recognition panel is visible,
     * otherwise the player view. Other modes return null.
     */
    override fun getHandTargetId(): Int? {
        return if (screenMode == ScreenMode.Fullscreen) {
            if (viewBinding.recognitionPanel.isVisible) {
                viewBinding.root.id
            } else {
                viewBinding.playerView.id
            }
        } else {
            null
        }
    }

    /**
     * Fullscreen fades last 500ms; every other mode fades in 0.
     */
    override fun getFadeDuration(): Int {
        return if (screenMode == ScreenMode.Fullscreen) {
            500
        } else {
            0
        }
    }

    override fun getBackgroundColor(): Int = ContextCompat.getColor(
        requireContext(),
        R.color.background
    )

    /**
     * Stops the bubble and pauses the video before showing the recognition panel. onComplete runs
     * after the 250ms blur fade and the 500ms slide when animated, or synchronously otherwise.
     */
    override fun transitionOut(animate: Boolean, onComplete: () -> Unit) {
        stopRecognitionBubble()

        pause()

        // Without the colored hand button, the plain next button is made visible here.
        if (handPointingButton == null) {
            viewBinding.ibNext.isVisible = true
        }

        if (animate) {
            viewBinding.recognitionBlurIv.let { blurredRecognitionOverlay ->
                val lastSnapshot = viewBinding.playerView.lastSnapshot
                val imageLoader = Coil.imageLoader(blurredRecognitionOverlay.context)
                imageLoader.enqueue(
                    ImageRequest.Builder(blurredRecognitionOverlay.context)
                        .data(lastSnapshot)
                        .target(blurredRecognitionOverlay)
                        .transformations(H4.a_2(requireContext(), 3.dp.coerceIn(0f, 25f), 8f))
                        .build()
                )

                // The blurred snapshot starts at alpha 0 so the fade below brings it in from
                // transparent.
                blurredRecognitionOverlay.alpha = 0f
                blurredRecognitionOverlay.isVisible = true
            }

            // Cancelling a ViewPropertyAnimator skips its withEndAction, so an older transition's
            // slide and onComplete no longer run.
            fadeAnimator?.cancel()

            fadeAnimator = viewBinding.recognitionBlurIv.animate()
                .alpha(1f)
                .setDuration(250L)
                .withEndAction {
                    fun invokeCompletion() {
                        onComplete()
                    }

                    slideUpPanel(true) {
                        invokeCompletion()
                    }
                }.apply {
                    start()
                }
        } else {
            // The non-animated path shows the overlay fully opaque at once and places the panel
            // without sliding.
            viewBinding.recognitionBlurIv.let { blurredRecognitionOverlay ->
                blurredRecognitionOverlay.alpha = 1f
                blurredRecognitionOverlay.isVisible = true
            }

            slideUpPanel(false) {
                onComplete()
            }
        }
    }

    override fun setSoundLevel(level: Float) {
        viewBinding.soundLevelView.setLevel(level)
    }

    override fun launchIntent(intent: Intent) {
        requireContext().startActivity(intent)
    }

    override fun startPlayback() {
        // Setting both the field and the live player means a player built later by preparePlayer
        // also starts playing.
        playWhenReady = true
        player?.playWhenReady = true

        viewBinding.playerView.isVisible = true
        viewBinding.pauseButton.isVisible = true

        preparePlayer()
    }

    /**
     * Stops the pointer, drops any pending auto-next and releases the player, which saves its
     * position for the next start.
     */
    override fun onStopInternal() {
        handPointingButton?.stopPointing()
        handler.removeCallbacksAndMessages(null)

        releasePlayer()
    }

    override fun updateThreshold(threshold: Float, calibrated: Boolean) {
        viewBinding.soundLevelView.setThreshold(threshold, calibrated)
    }

    /**
     * Does nothing without a video path or while a player exists. A new player honours the current
     * playWhenReady and, when resumeItemIndex is not C.INDEX_UNSET, seeks to the saved item and position
     * first.
     */
    fun preparePlayer() {
        if (videoPath == null) {
            return
        }

        // Building happens only once per release: a live player is kept and reused.
        if (player == null) {
            val exoPlayer = ExoPlayer.Builder(requireContext())
                .build()
                .apply {
                    playWhenReady = this@PersonalisedPlayerFragment.playWhenReady
                    // Loops the single item forever. Each wrap is reported through
                    // onPositionDiscontinuity as an automatic transition.
                    repeatMode = Player.REPEAT_MODE_ALL
                    addListener(playerListener)

                    viewBinding.playerView.setPlayer(this)
                    viewBinding.playerView.setShutterBackgroundColor(Color.TRANSPARENT)

                    // The seek comes before setMediaSource, and resetPosition is passed as
                    // !hasStartPosition, so a saved position survives source setting. A fresh
                    // player starts from the default position.
                    val hasStartPosition = resumeItemIndex != C.INDEX_UNSET
                    if (hasStartPosition) {
                        seekTo(resumeItemIndex, resumePosition)
                    }

                    val dataSourceFactory = DefaultDataSource.Factory(requireContext())

                    setMediaSource(
                        ProgressiveMediaSource.Factory(
                            dataSourceFactory
                        )
                        .createMediaSource(MediaItem.Builder().setUri(Uri.parse(videoPath)).build()),
                        !hasStartPosition
                    )

                    prepare()
                }

            // Polls bufferedPercentage once a second on the main thread, where the player is used.
            // For example, readings of 40, 85 and 100 call onVideoBuffered after the third tick,
            // then stop polling.
            val bufferPercentage = Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    exoPlayer.bufferedPercentage
                }

            bufferDisposable = bufferPercentage.subscribe(
                {
                    Timber.d("buffer percentage: %d", it)

                    if (it >= 100) {
                        presenter.onVideoBuffered()
                        bufferDisposable?.dispose()
                    }
                },
                {
                    Timber.e(it, "buffer percentage error")
                }
            )

            // Stored only after full setup; until then preparePlayer still sees null.
            player = exoPlayer
        }
    }

    /**
     * Only clears playWhenReady. The listener copies false into the field, so a player rebuilt
     * later stays paused.
     */
    override fun pause() {
        player?.playWhenReady = false
    }

    /**
     * Returns once the view is gone, because the binding may already be cleared.
     */
    override fun showDetectedSpeech(text: String, isFinal: Boolean) {
        if (view == null) return

        // Only the development environment shows recognised speech.
        if (environment == Environment.DEVELOPMENT) {
            viewBinding.detectedSpeechTv.let { speechText ->
                speechText.animate().cancel()
                // New text cancels any pending fade and restores full opacity before being shown.
                speechText.alpha = 1f
                speechText.text = if (isFinal) {
                    "Detected speech:\n$text (final)"
                } else {
                    "Detected speech:\n$text"
                }

                // Final results stay visible for 700ms, then fade out.
                if (isFinal) {
                    speechText.animate()
                        .alpha(0f)
                        .setStartDelay(700L)
                        .start()
                }
            }
        }
    }

    override fun showSticker(bitmap: Bitmap) {
        viewBinding.recognition.setSticker(bitmap)
    }

    /**
     * ibNext becomes the active idling view before it is activated.
     */
    override fun showNextButton() {
        idlingViewManager.setActiveView(viewBinding.ibNext)

        viewBinding.ibNext.setActivated(true, true)
    }

    /**
     * Outside development, the debug views are hidden and the switch is never wired.
     */
    private fun setupDebugControls() {
        if (environment != Environment.DEVELOPMENT) {
            viewBinding.debugSwitch.isVisible = false
            viewBinding.soundLevelView.isVisible = false
            viewBinding.detectedSpeechTv.isVisible = false

            return
        }

        // The switch starts from the shared debugEnabled value, so the choice carries across new
        // instances.
        viewBinding.debugSwitch.isChecked = debugEnabled
        updateDebugVisibility()

        viewBinding.debugSwitch.setOnCheckedChangeListener { _, isChecked ->
            debugEnabled = isChecked
            updateDebugVisibility()
        }
    }

    private fun updateDebugVisibility() {
        viewBinding.soundLevelView.isVisible = debugEnabled
        viewBinding.detectedSpeechTv.isVisible = debugEnabled

        if (debugEnabled) {
            // With debug on, tapping the speech text advances the exercise as an automatic next.
            viewBinding.detectedSpeechTv.setOnClickListener {
                presenter.onNext(true)
            }
        }
    }

    /**
     * Safe to call with no player: polling is disposed and player ends up null either way.
     */
    private fun releasePlayer() {
        bufferDisposable?.dispose()

        player?.let { videoPlayer ->
            viewBinding.playerView.captureSnapshot()

            // The player view is hidden and its last frame shown in ivFirstFrame.
            // onRenderedFirstFrame restores alpha once a new player draws.
            viewBinding.playerView.alpha = 0f
            viewBinding.ivFirstFrame.setImageBitmap(viewBinding.playerView.lastSnapshot)

            // The saved index and clamped position feed the seek in the next preparePlayer.
            resumeItemIndex = videoPlayer.currentMediaItemIndex
            resumePosition = maxOf(0L, videoPlayer.currentPosition)
            // Removed before release so the listener receives no events from the released player.
            videoPlayer.removeListener(playerListener)
            videoPlayer.release()
        }
        player = null
    }

    /**
     * The panel rests shifted down by a fraction of its own height. If animated, it slides there
     * from a full-height offset over 500ms, and onComplete runs on end. Android's Animator.cancel
     * also delivers onAnimationEnd, so a cancelled slide still calls onComplete unless its
     * listeners were removed first, as onDestroyView does.
     */
    private fun slideUpPanel(animate: Boolean = true, onComplete: () -> Unit) {
        // Resting offset: a 700px-tall panel rests 200px below its laid-out position (700 / 3.5).
        val translationY = viewBinding.recognitionPanel.measuredHeight / 3.5f

        // The recognition container's bottom padding is the face image height minus 20dp.
        viewBinding.recognition.setContainerBottomPadding(viewBinding.childFaceIv.height - 20.dp.toInt())

        // Any running slide, up or down, is stopped before this one starts.
        translateAnimator?.stopAnimation()

        // Non-animated path: the panel is placed and shown immediately, and onComplete runs
        // synchronously.
        if (!animate) {
            viewBinding.recognitionPanel.translationY = translationY
            viewBinding.recognitionPanel.isVisible = true
            onComplete()

            return
        }

        // Animates from the full measured height down to the resting offset.
        translateAnimator = ObjectAnimator.ofFloat(
            viewBinding.recognitionPanel,
            View.TRANSLATION_Y,
            viewBinding.recognitionPanel.measuredHeight.toFloat(),
            translationY
        ).apply {
            duration = 500

            interpolator = DecelerateInterpolator()

            // The panel is shown only when the slide actually starts, not when it is scheduled.
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    viewBinding.recognitionPanel.isVisible = true
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // no-op
                }

                override fun onAnimationCancel(animation: Animator?) {
                    // no-op
                }

                override fun onAnimationRepeat(animation: Animator?) {
                    // no-op
                }
            })

            addListener(
                OnCompleteAnimatorListener {
                    onComplete()
                }
            )

            start()
        }
    }

    /**
     * Only an end value is given, so the slide starts from the panel's current translation and
     * runs to its full height. The panel is then made invisible but keeps its layout space, and
     * onComplete runs.
     */
    private fun slideDownPanel(onComplete: () -> Unit) {
        translateAnimator?.stopAnimation()

        translateAnimator = ObjectAnimator.ofFloat(
            viewBinding.recognitionPanel,
            View.TRANSLATION_Y,
            viewBinding.recognitionPanel.measuredHeight.toFloat()
        ).apply {
            duration = 500

            interpolator = AccelerateInterpolator()

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    // no-op
                }

                override fun onAnimationRepeat(animation: Animator?) {
                    // no-op
                }

                override fun onAnimationCancel(animation: Animator?) {
                    // no-op
                }

                override fun onAnimationEnd(animation: Animator?) {
                    viewBinding.recognitionPanel.isInvisible = true

                    onComplete()
                }
            })

            start()
        }
    }

    private fun resetBubble() {
        viewBinding.recognition.reset()
    }

    /**
     * Stops fade and slide. The pulse loses its listeners, then end() jumps the face to the
     * pulse's final values instead of leaving it mid-pulse.
     */
    private fun cancelAnimations() {
        fadeAnimator?.cancel()
        translateAnimator?.stopAnimation()
        rotateAnimatorSet?.removeAllListeners()
        rotateAnimatorSet?.end()
    }

    /**
     * A running pulse makes this a no-op. Otherwise, over 900ms, the face scales to 1.2 times its
     * current scale and back (300ms each way) while it tilts to 20 degrees. From 300ms to 900ms
     * the tilt overshoots back to 0.
     */
    private fun playPulseAnimation() {
        if (rotateAnimatorSet?.isRunning == true) {
            return
        }

        val rotate = PropertyValuesHolder.ofFloat(View.ROTATION, 20f)
        val resetRotation = PropertyValuesHolder.ofFloat(View.ROTATION, 0f)

        // Targets are relative to the current scale: a face at 1.5 pulses to 1.8.
        val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, viewBinding.childFaceIv.scaleX * 1.2f)
        val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, viewBinding.childFaceIv.scaleY * 1.2f)

        rotateAnimatorSet = AnimatorSet()

        val pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(viewBinding.childFaceIv, scaleX, scaleY).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ValueAnimator.REVERSE
            interpolator = DecelerateInterpolator()
        }

        val rotateDown = ObjectAnimator.ofPropertyValuesHolder(viewBinding.childFaceIv, rotate).apply {
            duration = 300
            interpolator = DecelerateInterpolator()
        }

        val rotateUp = ObjectAnimator.ofPropertyValuesHolder(viewBinding.childFaceIv, resetRotation).apply {
            duration = 600
            startDelay = 300
            interpolator = OvershootInterpolator(4f)
        }

        rotateAnimatorSet?.playTogether(pulseAnimator, rotateDown, rotateUp)
        rotateAnimatorSet?.start()
    }

    /**
     * Inner class so it can reach the binding and presenter. It is attached for a player's whole
     * life and removed just before release.
     */
    private inner class PlayerEventListener : Player.Listener {
        override fun onRenderedFirstFrame() {
            // Reveals the player view that releasePlayer hid, now that a real frame is drawn.
            viewBinding.playerView.alpha = 1f
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            viewBinding.playerView.isVisible = true
        }

        /**
         * Any playback error shows a generic error dialog whose action performs a back press.
         */
        override fun onPlayerError(error: PlaybackException) {
            showErrorDialog(
                errorStringProvider.genericError()
            ) {
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // An automatic transition to the next (looped) item
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                presenter.onVideoLooped()
            }
        }

        /**
         * Keeps the fragment's flag in step with every change, including those made by pause and
         * startPlayback.
         */
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            this@PersonalisedPlayerFragment.playWhenReady = playWhenReady
        }
    }

    /**
     * Runs onComplete from onAnimationEnd only. That callback also fires after a cancel, because
     * Animator.cancel ends the animation too.
     */
    private class OnCompleteAnimatorListener(private val onComplete: () -> Unit) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator?) {
            // no-op
        }

        override fun onAnimationEnd(animation: Animator?) {
            onComplete()
        }

        override fun onAnimationCancel(animation: Animator?) {
            // no-op
        }

        override fun onAnimationRepeat(animation: Animator?) {
            // no-op
        }
    }
}
