/*
 * Plays a looping local video with ExoPlayer and reports playback, buffering and touch events to a
 * PlayerPresenter, which drives the screen back through the PlayerContract callbacks: progress
 * ring, pointing hand, level meter and speech text. Dependencies are injected using the arguments
 * from createArguments plus the nearest PlayerInteraction and CurtainViewHost found among
 * ancestors. The player is built lazily by setupPlayer once setVideoAsset has given a path.
 * onStopView releases it and saves the media item index and position, so the next setupPlayer
 * resumes there. The playWhenReady flag is kept in step by the player listener, so a rebuilt
 * player keeps the same play state.
 */
package org.tordanor.tordanor.ui.repeatexercise.fragment.video

import assets.LocalAsset
import base.RedeemPresenter
import coil.Coil
import coil.memory.MemoryCache
import config.Environment
import content.ContentComponentProvider
import core.ComponentSource
import curtain.CurtainViewHost
import data.DataComponentProvider
import databinding.FragmentPlayerBinding
import environment.EnvironmentProvider
import errors.ErrorStringsProvider
import injection.Injector
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import logging.Logger
import org.tordanor.tordanor.commonui.views.pointingHand.PointingHandFragment
import playback.PlayerArgs
import playback.PlayerContract
import playback.PlayerInteraction
import playback.PlayerModel
import playback.PlayerPresenter
import resources.RepeatExerciseResourcesProvider
import touch.TouchTarget
import viewutils.TouchTargetExpander
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.max

class PlayerFragment : RedeemPresenter(), PlayerContract {

    /**
     * Tied to the main looper; onStopView removes every pending callback and message from it.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var player: ExoPlayer? = null
    private var videoPath: String? = null
    /**
     * Fixed at 500 and handed to the presenter only through delayMillis.
     */
    private val delayMs: Int = 500
    /**
     * Outlives each player: setupPlayer copies it into a new ExoPlayer, and the listener and
     * onPlaybackStarted update it.
     */
    private var playWhenReady: Boolean = false
    /**
     * C.INDEX_UNSET means no saved position, so setupPlayer starts from the default position
     * instead of seeking.
     */
    private var currentWindowIndex: Int = C.INDEX_UNSET
    private var playbackPosition: Long = 0
    /**
     * Holds the buffering poll of the latest player; both releasePlayer and the poll itself
     * dispose it.
     */
    private var bufferingDisposable: Disposable? = null

    private var _binding: FragmentPlayerBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws
     * NullPointerException.
     */
    private val binding: FragmentPlayerBinding
        get() = this._binding!!

    @Inject
    lateinit var environment: Environment

    @Inject
    lateinit var presenter: PlayerPresenter

    @Inject
    lateinit var repeatExerciseResourcesProvider: RepeatExerciseResourcesProvider

    @Inject
    lateinit var errorStringProvider: ErrorStringsProvider

    companion object {

        private const val MODEL_KEY = "model"
        private const val TAG_KEY = "tag"

        // Shared by all instances, so the debug toggle survives recreation of the fragment.
        private var debugEnabled: Boolean = false

        /**
         * Both entries are read back with !! in injectDependencies, so a fragment built without
         * this bundle fails during injection.
         */
        fun createArguments(
            model: PlayerModel,
            tag: String
        ) = bundleOf(MODEL_KEY to model, TAG_KEY to tag)
    }

    override fun injectDependencies() {
        val componentBuilder = PlayerComponent
            .builder()
            .environmentComponent(Injector.get<EnvironmentProvider>(this).environmentComponent())
            .dataComponent(Injector.get<DataComponentProvider>(this).dataComponent())
            .contentComponent(Injector.get<ContentComponentProvider>(this).contentComponent())
            .sourceComponent(Injector.get<ComponentSource>(this).sourceComponent())

        val tag = requireArguments().getString(TAG_KEY)!!
        val initModel = requireArguments().getParcelable<PlayerModel>(MODEL_KEY)!!

        // Nearest parent fragment implementing the interface, else the activity.
        var interactionParent: Fragment? = parentFragment
        // Walks up the parent chain and stops at the first fragment implementing
        // PlayerInteraction, or at null when none does.
        while (interactionParent != null && interactionParent !is PlayerInteraction) {
            interactionParent = interactionParent.parentFragment
        }
        // If neither an ancestor fragment nor the activity implements the interface, injection
        // fails with IllegalStateException.
        val interactionRef = interactionParent as? PlayerInteraction
            ?: requireActivity() as? PlayerInteraction
            ?: throw IllegalStateException(
                "No interaction " + PlayerInteraction::class.simpleName +
                    " found in parent fragments or parent activity"
            )

        // Separate search from the one above, so the curtain host and the interaction target can
        // be different ancestors.
        var curtainParent: Fragment? = parentFragment
        while (curtainParent != null && curtainParent !is CurtainViewHost) {
            curtainParent = curtainParent.parentFragment
        }
        val curtainRef = curtainParent as? CurtainViewHost
            ?: requireActivity() as? CurtainViewHost
            ?: throw IllegalStateException(
                "No interaction " + CurtainViewHost::class.simpleName +
                    " found in parent fragments or parent activity"
            )

        // This fragment is passed in PlayerArgs as the contract, so the presenter calls back into
        // the methods below.
        componentBuilder
            .playerArgs(PlayerArgs(this, tag, initModel, interactionRef, curtainRef))
            .build()
            .inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPlayerBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onResumePresenter() {
        presenter.onResume()
    }

    override fun onDestroyView() {
        // The presenter is told before super runs and before the binding is cleared, so it can
        // still reach the views while it tears down.
        presenter.onDestroyView()
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        // playerView.alpha becomes 1 only in onRenderedFirstFrame, so before the first frame is
        // drawn the fragment reports itself as not visible.
        onVisibilityChanged(isShownToUser() && this.binding.playerView.alpha == 1f)
        super.onResume()
    }

    override fun onPauseInteraction() {
        // After pausing the presenter, setupPlayer builds a player only if none exists and a path
        // is known; otherwise it does nothing.
        presenter.onPause()
        setupPlayer()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val root = binding.root
        val pauseButton = binding.pauseButton
        val cbDebug = binding.cbDebug

        // Enlarges the touch areas of the pause button and the debug checkbox within the root
        // view.
        TouchTargetExpander.expand(root,
            TouchTarget(pauseButton),
            TouchTarget(cbDebug))

        binding.handButton.setOnClickListener { onHandButtonClick() }
        binding.pauseButton.setOnClickListener { onPauseClick() }

        binding.promptText.text = repeatExerciseResourcesProvider.promptText()
        // Called after the prompt text and click listeners are set, so the presenter starts with a
        // ready view.
        presenter.onViewCreated()

        setupDebugControls()
    }

    private fun setupDebugControls() {
        // Debug controls exist only in DEVELOPMENT; in every other environment the checkbox, meter
        // and text are hidden.
        if (environment == Environment.DEVELOPMENT) {
            binding.cbDebug.apply {
                isChecked = debugEnabled
                updateDebugVisibility()
                // Writes the companion field, so the checked state carries over to later
                // instances.
                setOnCheckedChangeListener { _, isChecked ->
                    debugEnabled = isChecked
                    updateDebugVisibility()
                }
            }
        } else {
            binding.cbDebug.isVisible = false
            binding.levelMeter.isVisible = false
            binding.debugText.isVisible = false
        }
    }

    private fun updateDebugVisibility() {
        val isDebugVisible = debugEnabled
        binding.levelMeter.isVisible = isDebugVisible
        binding.debugText.isVisible = isDebugVisible

        // The click listener is attached only while debug output is shown; hiding it later leaves
        // the listener in place.
        if (isDebugVisible) {
            binding.debugText.setOnClickListener { onDebugClick() }
        }
    }

    private fun onDebugClick() {
        // Uses the same argument as completion of the pointing hand (true), whereas a tap on the
        // hand button passes false.
        presenter.onProceed(true)
    }

    override fun onPlaybackStarted() {
        showControls(false)
        // The flag is set before setupPlayer, so a player built now starts playing, and an
        // existing one is switched on directly on the next line.
        playWhenReady = true
        player?.playWhenReady = true
        binding.playerView.isVisible = true
        binding.pauseButton.isVisible = true
        setupPlayer()
    }

    override fun onStopView() {
        binding.progressView.clear()
        binding.handButton.stopPointing()
        // Drops everything queued on the handler before the player goes away.
        handler.removeCallbacksAndMessages(null)
        releasePlayer()
    }

    override fun onPermissionsResult(permissionResult: Map<String, Boolean>) {
        presenter.onPermissionsResult(permissionResult)
    }

    private fun onHandButtonClick() {
        binding.handButton.stopPointing()
        presenter.onProceed(false)
    }

    private fun onPauseClick() {
        presenter.onPauseClicked()
    }

    private fun releasePlayer() {
        bufferingDisposable?.dispose()

        player?.let {
            // The listener is removed just below, so no onIsPlayingChanged(false) arrives for the
            // release; this call reports the stop when the player was ready and meant to play.
            if (it.playbackState == Player.STATE_READY && playWhenReady) {
                presenter.onVideoStopped()
            }

            binding.playerView.captureSnapshot()
            currentWindowIndex = it.currentMediaItemIndex
            // Clamped so a negative position is never saved for the next seek.
            playbackPosition = max(0L, it.currentPosition)
            it.removeListener(playerListener)
            it.release()
        }
        player = null
    }

    override fun setThreshold(treshold: Float, calibrated: Boolean) {
        binding.levelMeter.setThreshold(treshold, calibrated)
    }

    override fun showSpeech(text: String, isFinal: Boolean) {
        // Speech results can arrive after the view is destroyed; without a view there is nothing
        // to update.
        if (view == null) {
            return
        }

        if (environment == Environment.DEVELOPMENT) {
            binding.debugText.apply {
                // Cancelling a running fade and restoring alpha makes new text appear at full
                // opacity even if a final result was fading out.
                animate().cancel()
                alpha = 1f
                // For text "hello" with isFinal true this shows "Detected speech:", then "hello
                // (final)" on the next line.
                this.text =
                    if (isFinal) "Detected speech:\n$text (final)" else "Detected speech:\n$text"

                if (isFinal) {
                    // Only final results fade out, starting 700 ms after being shown.
                    animate().alpha(0.0f).setStartDelay(700).start()
                }
            }
        }
    }

    override fun showControls(show: Boolean) {
        // Posted to the UI thread so it can be called from any thread; with no activity attached
        // nothing changes.
        activity?.runOnUiThread {
            binding.promptText.isVisible = show
            binding.promptIcon.isVisible = show
        }
    }

    override fun showVideo(show: Boolean) {
        // INVISIBLE rather than GONE keeps both views' layout space while hidden.
        binding.thumbnailImage.visibility = if (show) View.VISIBLE else View.INVISIBLE
        binding.playerView.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    override fun setButtonColor(color: Int) {
        binding.handButton.setButtonColor(color)
    }

    override fun showHandPointing() {
        // The progress view is hidden while the hand points; when pointing completes the hand
        // stops and the presenter proceeds with true.
        binding.progressView.isVisible = false

        binding.handButton.startPointing(
            binding.root.id,
            childFragmentManager,
            PointingHandFragment.create()
        ) {
            binding.handButton.stopPointing()
            presenter.onProceed(true)
        }
    }

    override fun setVideoAsset(videoAsset: LocalAsset) {
        // A repeated call with the same path neither reloads the thumbnail nor reaches
        // setupPlayer.
        if (videoPath == videoAsset.path) {
            return
        }

        videoPath = videoAsset.path

        val context = requireContext()
        // Shows a thumbnail only if Coil already holds a bitmap under the asset id; on a cache
        // miss the image stays as it was.
        Coil.imageLoader(context).memoryCache
            ?.get(MemoryCache.Key(videoAsset.id))
            ?.bitmap
            ?.let {
                binding.thumbnailImage.setImageBitmap(it)
            }

        setupPlayer()
    }

    override fun setupPlayer() {
        if (videoPath == null) {
            return
        }

        // Reuses an existing player; everything inside run happens only when none exists yet.
        player = player ?: run {
            val exoPlayer = ExoPlayer.Builder(requireContext()).build()
            exoPlayer.playWhenReady = playWhenReady
            // REPEAT_MODE_ALL makes the single video loop.
            exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
            exoPlayer.addListener(playerListener)
            binding.playerView.player = exoPlayer
            // A transparent shutter lets views behind the player show through until a frame is
            // rendered.
            binding.playerView.setShutterBackgroundColor(Color.TRANSPARENT)

            // A saved index exists only after releasePlayer has run, so this resumes where the
            // previous player stopped.
            val haveStartPosition = currentWindowIndex != C.INDEX_UNSET
            if (haveStartPosition) {
                exoPlayer.seekTo(currentWindowIndex, playbackPosition)
            }

            val dataSourceFactory = DefaultDataSource.Factory(requireContext())
            val mediaSource = ProgressiveMediaSource
                .Factory(dataSourceFactory)
                .createMediaSource(MediaItem.Builder().setUri(Uri.parse(videoPath)).build())
            // resetPosition is true only without a saved position; passing false keeps the seek
            // made above.
            exoPlayer.setMediaSource(mediaSource, !haveStartPosition)
            exoPlayer.prepare()

            // Polls the buffered percentage once a second until the whole video is buffered.
            bufferingDisposable = Observable.interval(
                1L,
                TimeUnit.SECONDS
            )
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // Runs on the main thread because observeOn comes before map, so the player is
                    // read from the thread it is used on.
                    exoPlayer.bufferedPercentage
                }.subscribe({ bufferPercentage: Int ->
                    Logger.debug(
                        "buffer percentage: %d",
                        bufferPercentage
                    )

                    // For polls of 40, 85 and 100, only the third reaches here: the presenter
                    // hears once, and the poll ends.
                    if (bufferPercentage >= 100) {
                        presenter.onVideoBuffered()

                        bufferingDisposable?.dispose()
                    }
                }, { bufferError: Throwable ->
                    Logger.error(
                        bufferError,
                        "buffer percentage error"
                    )
                })

            exoPlayer
        }
    }

    override fun pause() {
        // Leaves the player prepared; the listener then copies false into the playWhenReady field.
        player?.playWhenReady = false
    }

    override fun getPlayerViewId(): Int? {
        return binding.playerView.id
    }

    override fun setLevel(level: Float) {
        binding.levelMeter.setLevel(level)
    }

    override fun resetProgress() {
        binding.progressView.reset()
    }

    override fun finishProgress() {
        binding.progressView.complete()
    }

    /**
     * Fixed value of 500 ms, read by the presenter.
     */
    override fun delayMillis(): Int = delayMs

    override fun startHandAnimation() {
        binding.progressView.startAnimation()
    }

    override fun stopHandAnimation() {
        binding.progressView.stopAnimation()
    }

    override fun setProgress(value: Float) {
        binding.progressView.setProgress(value)
    }

    private val playerListener: Player.Listener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // Any playback error shows the default error message, and its action performs a back
            // press on the activity.
            showError(errorStringProvider.defaultError()) {
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        }

        override fun onRenderedFirstFrame() {
            // Marks that a first frame was drawn; onResume checks this alpha to decide visibility.
            binding.playerView.alpha = 1f
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Size changes can arrive after onDestroyView, when the binding is already null.
            if (_binding != null) {
                binding.playerView.isVisible = true
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Keeps the field equal to the player's own value, so a player rebuilt after release
            // keeps the same play state.
            this@PlayerFragment.playWhenReady = playWhenReady
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Every change of the playing state is forwarded, in both directions.
            if (isPlaying) {
                presenter.onVideoPlaying()
            } else {
                presenter.onVideoStopped()
            }
        }
    }
}
