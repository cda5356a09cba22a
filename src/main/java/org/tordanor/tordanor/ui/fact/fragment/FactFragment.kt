/*
 * Shows one fact screen: a video with an optional narration track, an optional still image,
 * captions, and the next, pause and add-photo controls, while a FactPresenter decides what to show
 * and receives playback events. The presenter calls the setters and setup here, and each asset
 * registers a Requirement in pendingRequirements. Each time an asset finishes loading,
 * checkRequirements runs; when every requirement is complete, all their runnables run together, so
 * video, narration and image start at once. The ExoPlayers are built lazily, released on stop
 * while their positions are kept, and rebuilt on resume from the stored sources.
 */
package org.tordanor.tordanor.ui.fact.fragment

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import assets.LocalAsset
import base.BaseFragment
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.MediaItem
import commonres.R
import databinding.FactBinding
import datalayer.DataProvider
import dependencies.DependencyProvider
import errorstrings.ErrorStringsProvider
import factresources.FactResources
import factscreen.FactModel
import factscreen.FactModule
import factscreen.FactPresenter
import idling.IdlingViewManager
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.tordanor.tordanor.commonui.views.pointingHand.HandPointingButton
import org.tordanor.tordanor.commonui.views.pointingHand.PointingHandFragment
import org.tordanor.tordanor.ui.facegrab.FaceGrabActivity
import resourceprovider.ResourcesProvider
import screenmode.ScreenMode
import screenstyle.ButtonStyle
import screenstyle.ScreenStyle
import screenstyle.updateInfo
import services.ServicesProvider
import touchtarget.TouchTarget
import transformation.ContentTransform
import users.UsersProvider
import utilities.UtilsProvider
import utils.findComponentProvider
import utils.isOk
import utils.isTablet
import viewext.expandTouchTargets
import viewext.setVisibleAnimated
import timber.log.Timber
import androidx.activity.result.contract.ActivityResultContracts
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import coil.Coil
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.target.Target
import io.noties.markwon.Markwon
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import androidx.media3.common.C

class FactFragment : BaseFragment(), FactView {

    companion object {
        /**
         * The "model" and "tag" keys must match the ones inject reads; a missing key makes inject
         * throw through its !! operators.
         */
        fun createArgs(model: FactModel, tag: String): Bundle {
            return bundleOf("model" to model, "tag" to tag)
        }
    }

    /**
     * Holds a runnable that checkRequirements fires once every pending requirement is completed.
     * Completion can only be set through markCompleted and never reverts.
     */
    class Requirement(private val runnable: Runnable) {
        fun markCompleted() {
            this.isCompleted = true
        }

        fun run() {
            runnable.run()
        }

        /**
         * Requirements left false are dropped by onScreenStopped, so each rebuilt player adds a
         * fresh one; only the image requirement sets it true and stays across a stop.
         */
        var isRequired = false
        var isCompleted = false
            private set
    }

    @Inject
    lateinit var presenter: FactPresenter

    @Inject
    lateinit var resourcesProvider: ResourcesProvider

    @Inject
    lateinit var errorStringProvider: ErrorStringsProvider

    private var _binding: FactBinding? = null

    /**
     * Throws if read outside the interval from onCreateView to onDestroyView, where _binding is
     * non-null.
     */
    private val binding: FactBinding get() = _binding!!

    /**
     * Sources are kept after the players are released, so onScreenResumed can rebuild the players
     * from them.
     */
    private var videoSource: VideoSource? = null
    private var audioSource: VideoSource? = null
    private var videoPlayer: ExoPlayer? = null
    private var audioPlayer: ExoPlayer? = null

    /**
     * The last playWhenReady of each player. A rebuilt player starts with this value, so it
     * resumes if it was playing and stays paused otherwise; both start false, so nothing plays
     * before the requirements run.
     */
    private var videoPlayWhenReady = false
    private var audioPlayWhenReady = false
    /**
     * Set when narration reaches its end; prepareAudioPlayer then builds no new narration player,
     * so resuming never replays it. Only reset clears it.
     */
    private var audioEnded = false
    // Kept so that a narration player built later starts at the volume the user chose.
    private var narrationEnabled = true

    /**
     * Requirements gate the start of playback together. An empty list counts as fulfilled.
     */
    private val pendingRequirements = mutableListOf<Requirement>()

    /**
     * C.INDEX_UNSET means there is no saved position, so the next player starts from the beginning. The
     * release methods write the index and position, and reset sets them back to C.INDEX_UNSET and 0.
     */
    private var videoMediaItemIndex = C.INDEX_UNSET
    private var audioMediaItemIndex = C.INDEX_UNSET
    private var videoPosition = 0L
    private var audioPosition = 0L

    @Inject
    override lateinit var idlingViewManager: IdlingViewManager

    /**
     * Kept so that a new image request, or the destruction of the view, can cancel the previous
     * load before its target touches the binding.
     */
    private var imageDisposable: coil.request.Disposable? = null

    private var positionDisposable: Disposable? = null

    private var bufferDisposable: Disposable? = null

    private var handPointingButton: HandPointingButton? = null

    /**
     * Input is disabled when the face grab screen is launched and re-enabled here whatever the
     * result. An OK result tells the presenter a photo was taken, and any other result counts as
     * cancelled.
     */
    private val faceGrabLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            setInputEnabled(true)
            if (result.isOk()) {
                presenter.onChildPhotoTaken()
            } else {
                onAddPhotoCancelled()
            }
        }

    /**
     * Stored so releaseVideoPlayer can detach this listener from the player it was added to.
     */
    private var captionsListener: Player.Listener? = null

    /**
     * Handles the first rendered frame and video size changes.
     */
    private val playerListener = object : Player.Listener {
        // The player view is made transparent on release, so it only becomes visible again once a
        // new frame is drawn, and the progress indicator is hidden at the same moment.
        override fun onRenderedFirstFrame() {
            super.onRenderedFirstFrame()
            hideProgress()
            binding.playerView.alpha = 1f
        }

        /**
         * Called when the video size changes.
         */
        override fun onVideoSizeChanged(size: VideoSize) {
            // Stored before forwarding, so the presenter receives the new size with the current
            // resize mode and the face container to lay out against.
            videoSize = Size(size.width, size.height)
            presenter.onVideoSizeChanged(videoSize, binding.playerView.resizeMode, binding.faceContainer)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FactBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Players are released before _binding is cleared, because releaseVideoPlayer still reads
        // the player view to take its last frame.
        this.onScreenStopped()

        imageDisposable?.dispose()
        handPointingButton?.stopPointing()
        handPointingButton = null
        idlingViewManager.clear()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.root.expandTouchTargets(
            TouchTarget(binding.ibPause),
            TouchTarget(binding.ibCaptions),
            TouchTarget(binding.ibNarration),
            TouchTarget(binding.addChildPhotoButton)
        )

        // On phones the captions view gets a layout change that ties it to the next button's id;
        // tablets keep the layout as inflated.
        if (!requireContext().isTablet()) {
            binding.tvCaptions.updateLayoutParams<ConstraintLayout.LayoutParams> {
                u = binding.ibNext.id
            }
        }

        presenter.onViewReady()
    }

    override fun inject() {
        val factFragmentComponentBuilder = DaggerFactComponent.builder()
            .dependencyComponent((findComponentProvider(this) as DependencyProvider).provideComponent())
            .dataComponent((findComponentProvider(this) as DataProvider).provideComponent())
            .usersComponent((findComponentProvider(this) as UsersProvider).provideComponent())
            .servicesComponent((findComponentProvider(this) as ServicesProvider).provideComponent())
            .utilsComponent((findComponentProvider(this) as UtilsProvider).provideComponent())

        val args = this.requireArguments()
        // Both arguments come from createArgs; the !! makes a fragment created without them fail
        // here during injection.
        val tag = args.getString("tag")!!
        val model = args.getParcelable<FactModel>("model")!!

        // Look for the interaction in the parent fragments first, then in the activity
        var parentFragment: Fragment? = parentFragment
        // Walks up the parent fragment chain and stops at the first one implementing
        // FactInteraction, then falls back to the activity; with neither, injection fails with an
        // IllegalStateException.
        while (parentFragment != null && parentFragment !is FactInteraction) {
            parentFragment = parentFragment.parentFragment
        }
        val interaction = parentFragment as? FactInteraction
            ?: requireActivity() as? FactInteraction
            ?: throw IllegalStateException(
                "No interaction " + FactInteraction::class.simpleName + " found in parent fragments or parent activity"
            )

        val factFragmentModule = FactModule(
            this,
            tag,
            model,
            interaction
        )

        factFragmentComponentBuilder.factModule(factFragmentModule).build().inject(this)
    }

    override fun setVideo(data: LocalAsset) {
        this.videoSource = VideoSource.UriSource(data.path)

        // Looks for a thumbnail under the asset id in Coil's memory cache. On a hit the frame is
        // shown at once; on a miss, or with no memory cache, the progress indicator is shown until
        // the first rendered frame or the requirements hide it.
        val memoryCache: MemoryCache? = Coil.imageLoader(requireContext()).memoryCache
        var cachedThumbnail: Bitmap? = null
        if (memoryCache != null) {
            val cachedValue: MemoryCache.Value? = memoryCache.get(MemoryCache.Key(data.id))
            if (cachedValue != null) {
                cachedThumbnail = cachedValue.bitmap
            }
        }

        if (cachedThumbnail != null) {
            binding.ivVideoThumbnail.setImageBitmap(cachedThumbnail)
        } else {
            showProgress()
        }

        // Does nothing if a video player already exists, so a second call keeps the old player and
        // its media.
        prepareVideoPlayer()
    }

    override fun addRequirement(requirement: Requirement) {
        pendingRequirements.add(requirement)
    }

    /**
     * Stops scanning at the first incomplete requirement. When all are complete, every runnable
     * runs, including those that already ran on an earlier successful check, so the runnables only
     * set state.
     */
    override fun checkRequirements() {
        var allRequirementsFulfilled = true

        for (requirement in pendingRequirements) {
            if (!requirement.isCompleted) {
                allRequirementsFulfilled = false
                break
            }
        }

        if (allRequirementsFulfilled) {
            hideProgress()
            pendingRequirements.forEach { it.run() }
        }
    }

    private fun hideProgress() {
        binding.progress.visibility = View.GONE
    }

    override fun showProgress() {
        binding.progress.visibility = View.VISIBLE
    }

    /**
     * Unlike onScreenStopped, this also clears the saved positions, the narration-ended flag and
     * every requirement, so the next sources start from the beginning.
     */
    override fun reset() {
        releaseAudioPlayer()
        releaseVideoPlayer()

        pendingRequirements.clear()
        audioEnded = false
        audioPosition = 0L
        videoPosition = 0L
        audioMediaItemIndex = C.INDEX_UNSET
        videoMediaItemIndex = C.INDEX_UNSET

        binding.ivImage.visibility = View.GONE
    }

    /**
     * Players are released but their positions are kept for onScreenResumed. Only requirements
     * marked isRequired survive; the players add new ones when they are rebuilt.
     */
    override fun onScreenStopped() {
        releaseAudioPlayer()
        releaseVideoPlayer()

        pendingRequirements.removeAll { requirement ->
            !requirement.isRequired
        }

        handPointingButton?.stopPointing()
    }

    private fun releaseAudioPlayer() {
        val player = audioPlayer
        if (player != null) {
            // Saves where narration stopped so prepareAudioPlayer can seek there. Negative
            // positions are clamped to 0.
            audioMediaItemIndex = player.currentMediaItemIndex
            audioPosition = Math.max(0L, player.currentPosition)
            player.release()
            audioPlayer = null
        }
    }

    private fun releaseVideoPlayer() {
        positionDisposable?.dispose()
        bufferDisposable?.dispose()

        val player = videoPlayer
        if (player != null) {
            // Copies the current frame into the thumbnail view and hides the player view, so the
            // screen keeps showing the last frame while no player exists.
            binding.playerView.captureSnapshot()
            binding.playerView.alpha = 0f
            binding.ivVideoThumbnail.setImageBitmap(binding.playerView.lastSnapshot)

            videoMediaItemIndex = player.currentMediaItemIndex
            videoPosition = Math.max(0L, player.currentPosition)
            // Both listeners are detached before release, so the released player sends no more
            // callbacks into this fragment.
            player.removeListener(playerListener)
            if (captionsListener != null) {
                player.removeListener(captionsListener!!)
            }
            player.release()
        }

        videoPlayer = null
    }

    override fun setNarration(data: VideoSource) {
        this.audioSource = data

        prepareAudioPlayer()
    }

    /**
     * The image stays hidden until every requirement completes; then the requirement's runnable
     * shows the view and fades its alpha to 1.
     */
    override fun setImage(data: LocalAsset) {
        val correctLoadedAssetRequirement = Requirement {
            binding.ivImage.visibility = View.VISIBLE
            binding.ivImage.animate().alpha(1f)
        }

        // Marked required so the image is still awaited after a stop, because the image request is
        // not repeated on resume.
        correctLoadedAssetRequirement.isRequired = true
        pendingRequirements.add(correctLoadedAssetRequirement)

        val request = ImageRequest.Builder(requireContext())
            .data(data)
            .transformations(ContentTransform())
            .a(false)
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {}
                // A failed load still completes the requirement and notifies the presenter, so a
                // missing image never blocks playback.
                override fun onError(error: Drawable?) {
                    presenter.onImageLoaded()
                    correctLoadedAssetRequirement.markCompleted()
                    checkRequirements()
                }

                // Skipped when the fragment has no view. The alpha is set to 0 first so the
                // requirement's fade-in starts from transparent.
                override fun onSuccess(result: Drawable?) {
                    view?.let {
                        binding.ivImage.alpha = 0f

                        val bitmap = (result as BitmapDrawable).getBitmap()
                        binding.ivImage.setImageBitmap(bitmap)

                        correctLoadedAssetRequirement.markCompleted()
                        checkRequirements()

                        presenter.onImageLoaded()
                    }
                }
            })
            .build()

        // Cancels any earlier image request before the new one is queued, so only the latest image
        // reaches the target.
        imageDisposable?.dispose()
        imageDisposable =
            Coil.imageLoader(requireContext())
                .enqueue(request)
    }

    override fun onScreenPaused() {
        presenter.pause()
    }

    /**
     * Both prepare methods return early when their player exists or their source is unset, so
     * resuming rebuilds only what onScreenStopped released.
     */
    override fun onScreenResumed() {
        presenter.resume()
        prepareVideoPlayer()
        prepareAudioPlayer()
    }

    override fun hideControls() {
        binding.ibPause.setVisibleAnimated(false)
        super.hideControls()
    }

    override fun showControls() {
        binding.ibPause.setVisibleAnimated(true)
        super.showControls()
    }

    /**
     * Only fullscreen mode uses a transition, with a variant when a video source is set; other
     * modes get null.
     */
    override fun transitionResource(): Int? {
        return if (screenMode() == ScreenMode.Fullscreen) {
            if (videoSource != null) FactResources.transitionWithVideo else FactResources.transition
        } else {
            null
        }
    }

    /**
     * In fullscreen the transition waits 500 before it starts; other modes wait 0.
     */
    override fun transitionDelay(): Int {
        return if (screenMode() == ScreenMode.Fullscreen) 500 else 0
    }

    override fun setup(
        showCaptionsToggle: Boolean, captionsEnabled: Boolean,
        showNarrationToggle: Boolean, narrationEnabled: Boolean,
        screenStyle: ScreenStyle,
        idlingButtons: Boolean
    ) {
        applyTheme(screenStyle.theme)
        setIdlingButtons(idlingButtons)

        setInputEnabled(true)

        // Input is turned off until faceGrabLauncher gets a result, so the button cannot launch
        // the screen twice.
        binding.addChildPhotoButton.setOnClickListener {
            setInputEnabled(false)
            faceGrabLauncher.launch(
                FaceGrabActivity.createIntent(requireContext())
            )
        }

        binding.ibCaptions.visibility = if (showCaptionsToggle) View.VISIBLE else View.GONE
        binding.ibCaptions.setOnClickListener { presenter.onCaptionsToggleClicked() }
        setCaptionsEnabled(captionsEnabled)

        binding.ibNarration.visibility = if (showNarrationToggle) View.VISIBLE else View.GONE
        binding.ibNarration.setOnClickListener { presenter.onNarrationToggleClicked() }
        setNarrationEnabled(narrationEnabled)

        // The Colored style uses the hand-pointing button; only this branch sets
        // handPointingButton, so with Plain every hand method does nothing. Each next listener
        // makes its button unclickable on the first tap, so onNext(false) fires once.
        when (val style = screenStyle.nextButton) {
            is ButtonStyle.Colored -> {
                handPointingButton = binding.btnHandPointing
                handPointingButton?.setButtonColor(style.color)
                handPointingButton?.setOnClickListener { view ->
                    view.isClickable = false
                    presenter.onNext(false)
                }
            }
            is ButtonStyle.Plain -> {
                binding.ibNext.visibility = View.VISIBLE
                binding.ibNext.setOnClickListener { view ->
                    view.isClickable = false
                    presenter.onNext(false)
                }
            }
        }

        binding.ibPause.updateInfo(screenStyle.pauseButton)
        binding.ibPause.setOnClickListener { presenter.onPauseClicked() }

        // Pause and next are only handed to the idling manager when idling buttons are requested.
        if (idlingButtons) {
            idlingViewManager.register(binding.ibPause)
            idlingViewManager.register(binding.ibNext)
        }
    }

    override fun setCaptionsEnabled(enabled: Boolean) {
        if (enabled) {
            binding.ibCaptions.setImageResource(R.drawable.ic_captions_on)
            binding.tvCaptions.setVisibleAnimated(true)
            binding.tvCaptionsBackground.setVisibleAnimated(true)
        } else {
            binding.ibCaptions.setImageResource(R.drawable.ic_captions_off)
            binding.tvCaptions.setVisibleAnimated(false)
            binding.tvCaptionsBackground.setVisibleAnimated(false)
        }
    }

    /**
     * The flag is stored so a narration player built later gets the same volume; with no player,
     * only the icon changes.
     */
    override fun setNarrationEnabled(enabled: Boolean) {
        narrationEnabled = enabled
        if (enabled) {
            binding.ibNarration.setImageResource(R.drawable.ic_narration_on)
            audioPlayer?.volume = 1f
        } else {
            binding.ibNarration.setImageResource(R.drawable.ic_narration_off)
            audioPlayer?.volume = 0f
        }
    }

    /**
     * Captions are rendered as Markdown. The added requirement is already complete and runs
     * nothing, so captions never hold back playback.
     */
    override fun showCaptions(data: String) {
        Markwon.create(requireContext()).setMarkdown(binding.tvCaptions, data)
        val requirement = Requirement {}
        requirement.markCompleted()
        pendingRequirements.add(requirement)
    }

    /**
     * The next button leaves idling handling before it is activated.
     */
    override fun activateNextButton() {
        idlingViewManager.unregister(binding.ibNext)
        binding.ibNext.activate(true, true)
    }

    override fun startPointingHand() {
        handPointingButton?.startPointing(
            FactResources.pointingHint,
            childFragmentManager,
            PointingHandFragment.defaultPointing()
        ) {
            presenter.onNext(true)
        }
    }

    override fun showPointingHint() {
        handPointingButton?.showPointingFragment(FactResources.pointingHint, childFragmentManager)
    }

    override fun startHandAnimation() {
        handPointingButton?.playScaleRepeating()
    }

    override fun playHandAnimationOnce() {
        handPointingButton?.playScaleOnce()
    }

    override fun hideHand() {
        handPointingButton?.visibility = View.GONE
        handPointingButton?.stopPointing()
    }

    override fun showAddPhotoButton(shouldShow: Boolean) {
        binding.addChildPhotoButton.visibility = if (shouldShow) View.VISIBLE else View.GONE
        binding.addChildPhotoButton.text = resourcesProvider.addChildPhotoButtonText()
    }

    /**
     * Builds the narration player only when none exists, a source is set and narration has not
     * ended. Its volume follows narrationEnabled.
     */
    private fun prepareAudioPlayer() {
        val source = audioSource

        if (audioPlayer == null && source != null && !audioEnded) {
            audioPlayer = ExoPlayer.Builder(requireContext()).build()
            val player = audioPlayer ?: return
            player.volume = if (narrationEnabled) 1f else 0f

            // Runs when every requirement completes: it takes playWhenReady from the source, so
            // narration starts together with the video.
            val requirement = Requirement {
                audioPlayWhenReady = source.playWhenReady
                player.playWhenReady = audioPlayWhenReady
            }

            pendingRequirements.add(requirement)

            // Until the requirement runs, the stored value (false at first) keeps a fresh player
            // paused while it buffers.
            player.playWhenReady = audioPlayWhenReady
            player.repeatMode = source.repeatMode
            player.addListener(object : Player.Listener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // At the end of narration the video goes back to full volume and is not
                    // lowered again, since audioEnded stops the player being rebuilt.
                    if (playbackState == ExoPlayer.STATE_ENDED) {
                        audioEnded = true
                        // Narration finished: restore the video volume
                        videoPlayer?.volume = 1f
                        presenter.onNarrationEnded()
                    }

                    // Only the first ready state completes the requirement; later ready states
                    // after seeks do not call checkRequirements again.
                    if (playbackState == ExoPlayer.STATE_READY && !requirement.isCompleted) {
                        requirement.markCompleted()
                        checkRequirements()
                    }

                    if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
                        // Lower the video volume while narration plays
                        videoPlayer?.volume = 0.15f
                    }

                    // Recorded on every state change so a player rebuilt after a stop resumes in
                    // the same play or pause state.
                    audioPlayWhenReady = playWhenReady
                }
            })

            // Example: a release saved index 0 and position 12000 ms; the player seeks to (0,
            // 12000) and the media source is set without a position reset, so the seek is kept.
            // With C.INDEX_UNSET the reset flag is true and playback starts at the default
            // position.
            val haveStartPosition = audioMediaItemIndex != C.INDEX_UNSET
            if (haveStartPosition) {
                player.seekTo(audioMediaItemIndex, audioPosition)
            }
            player.setMediaSource(createMediaSource(source), !haveStartPosition)
            player.prepare()
        }
    }

    /**
     * Creates and prepares the video player for the current video source.
     */
    private fun prepareVideoPlayer() {
        // Built only when no video player exists and a source is set; its first requirement and
        // listeners are attached before prepare, so the first ready state is not missed.
        val source = videoSource

        if (videoPlayer == null && source != null) {
            videoPlayer = ExoPlayer.Builder(requireContext()).build()
            val player = videoPlayer ?: return

            // Runs when every requirement completes: sets playWhenReady from the source, which
            // starts the video together with narration and the image.
            val requirement = Requirement {
                videoPlayWhenReady = source.playWhenReady
                player.playWhenReady = videoPlayWhenReady
            }

            pendingRequirements.add(requirement)

            // Uses the stored value, false at first, so the video waits for the requirements
            // before playing.
            player.playWhenReady = videoPlayWhenReady
            player.repeatMode = source.repeatMode

            player.addListener(playerListener)

            (object : Player.Listener {
                // Only the first ready state completes the requirement, even though this callback
                // also fires after later buffering.
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == ExoPlayer.STATE_READY) {
                        if (!requirement.isCompleted) {
                            requirement.markCompleted()
                            checkRequirements()
                        }
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying) {
                        presenter.onVideoPlaying()
                    }
                }

                // Keeps videoPlayWhenReady in step so the next player built after a stop resumes
                // the same way.
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    videoPlayWhenReady = playWhenReady
                }

                // Any playback error shows a generic message whose action acts as the back button.
                override fun onPlayerError(error: PlaybackException) {
                    showError(errorStringProvider.genericErrorMessage()) { requireActivity().onBackPressedDispatcher.onBackPressed() }
                }

                override fun onPositionDiscontinuity(
                    oldPosition: Player.PositionInfo,
                    newPosition: Player.PositionInfo,
                    reason: Int
                ) {
                    // An automatic transition happens when playback moves on by itself, for
                    // example when a repeating video starts over, and the presenter is told the
                    // video restarted.
                    if (reason == ExoPlayer.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                        presenter.onVideoRestarted()
                    }
                }

            }.also {
                captionsListener = it
                player.addListener(it)
            })

            // The player is bound to the view before prepare, so the first frame and size
            // callbacks reach playerListener.
            binding.playerView.setPlayer(player)

            val haveStartPosition = videoMediaItemIndex != C.INDEX_UNSET
            if (haveStartPosition) {
                player.seekTo(videoMediaItemIndex, videoPosition)
            }
            player.setMediaSource(createMediaSource(source), !haveStartPosition)
            player.prepare()

            // Polls the buffered percentage once a second on the main thread. At 100 it notifies
            // the presenter and disposes itself, so onVideoBuffered is called at most once per
            // player; a release before that cancels the poll.
            bufferDisposable = Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { player.bufferedPercentage }
                .subscribe({ percentage ->
                    Timber.d("buffer percentage: %d", percentage)
                    if (percentage >= 100) {
                        presenter.onVideoBuffered()

                        bufferDisposable?.dispose()
                    }
                }, { throwable -> Timber.e(throwable, "buffer percentage error") })

            // Reports the playback position every 33 ms, about thirty times a second, until
            // releaseVideoPlayer disposes it.
            positionDisposable = Observable.interval(33L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { player.currentPosition }
                .subscribe { position -> presenter.onVideoPositionChanged(position) }
        }
    }

    /**
     * Converts either source kind into a progressive media source.
     */
    private fun createMediaSource(videoConfig: VideoSource): MediaSource {
        return when (videoConfig) {
            is VideoSource.RawSource -> {
                // The raw resource is opened once to resolve its uri, which is then used to build
                // the media item.
                val dataSourceFactory = RawResourceDataSource(requireContext())
                dataSourceFactory.open(
                    DataSpec(RawResourceDataSource.buildRawResourceUri(videoConfig.resId))
                )

                // The factory returns the same data source instance every time it is asked; it is
                // closed once its uri is read, so the player's own open is the only one.
                ProgressiveMediaSource.Factory { dataSourceFactory }
                    .createMediaSource(MediaItem.fromUri(dataSourceFactory.getUri()!!))!!.also { dataSourceFactory.close() }
            }

            is VideoSource.UriSource -> {
                // A string source is parsed as a Uri and read through the default data source,
                // which handles the uri schemes it supports.
                val dataSourceFactory = DefaultDataSource.Factory(requireContext())

                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.Builder().setUri(Uri.parse(videoConfig.uri)).build())!!
            }
        }
    }

    /**
     * Stays 0 by 0 until the player reports the first video size.
     */
    private var videoSize = Size(0, 0)
}
