/*
 * Shows an intro screen for a face-grab step: a video plays first, then a captured face image
 * appears with next, skip and show-defaults buttons. The GrabIntroView overrides (setupActions,
 * showVideo, showFaceGrab, updateButtons) change the layout, while clicks and video events go back
 * to the injected presenter. onCreate hands the presenter its config from the arguments, and
 * onViewCreated starts it once the views exist. The binding exists only between onCreateView and
 * onDestroyView, and the player is torn down in showFaceGrab and onDestroyView.
 */
package org.tordanor.tordanor.ui.facegrab.intro

import Uh.FragmentGrabIntroBinding
import Vh.FaceGrabResourcesProvider
import Vh.PhotoViewProvider
import Ye.Injector
import ai.GrabIntroConfig
import ai.GrabIntroInteraction
import ai.GrabIntroModule
import ai.GrabIntroPresenter
import ai.GrabIntroView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import ci.FaceGrabImage
import coil.Coil
import coil.request.ImageRequest
import el.TouchTargetExpander
import ff.ContentComponentProvider
import hi.VideoResource
import javax.inject.Inject
import jl.TouchTarget
import of.BaseFragment2
import org.tordanor.tordanor.commonui.manager.personalisedVideo.PersonalisedVideoManager
import org.tordanor.tordanor.commonui.views.player.AudioSource.AudioConfig
import org.tordanor.tordanor.commonui.views.player.VideoSource.PlayerConfig
import tg.DataComponentProvider

class GrabIntroFragment : BaseFragment2(), GrabIntroView {

    private var _binding: FragmentGrabIntroBinding? = null
    /**
     * Throws a NullPointerException if read before onCreateView or after onDestroyView, so view
     * callbacks must not outlive the view.
     */
    private val binding: FragmentGrabIntroBinding get() = _binding!!

    @Inject
    lateinit var presenter: GrabIntroPresenter

    @Inject
    lateinit var faceGrabResourcesProvider: FaceGrabResourcesProvider

    /**
     * Each provider comes from casting Injector.findComponentProvider(this), so a host that lacks
     * one of these types fails with a ClassCastException during injection.
     */
    override fun inject() {
        val componentBuilder = GrabIntroComponent.builder()
            .dataComponentProvider((Injector.findComponentProvider(this) as DataComponentProvider).dataComponent)
            .contentComponentProvider((Injector.findComponentProvider(this) as ContentComponentProvider).contentComponent)
            .faceGrabResourcesProvider((Injector.findComponentProvider(this) as PhotoViewProvider).photoView)

        // Look for the interaction in the parent fragments first, then in the activity.
        var parent: Fragment? = parentFragment
        // Stops at the nearest ancestor fragment that implements GrabIntroInteraction; if none
        // does, parent ends up null.
        while (parent != null && parent !is GrabIntroInteraction) {
            parent = parent.parentFragment
        }
        // Falls back to the activity, and if that does not implement the interaction either,
        // error() throws an IllegalStateException with the message below.
        val interaction = parent as? GrabIntroInteraction
            ?: requireActivity() as? GrabIntroInteraction
            ?: error("No interaction ${GrabIntroInteraction::class.simpleName} found in parent fragments or parent activity")
        // The module gets this fragment as the view together with the interaction that was found.
        componentBuilder.module(GrabIntroModule(this, interaction))
            .build().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast: requireArguments throws without arguments and !! throws when the key is
        // missing, so the fragment must be created with createArgs. It runs before onViewCreated,
        // so the presenter has its config before start().
        presenter.setConfig(requireArguments().getParcelable<GrabIntroConfig>(KEY_GRAB_INTRO_CONFIG)!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGrabIntroBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // The player is released while the binding can still reach it; after the next line it no
        // longer can.
        binding.playerView.onDestroy(viewLifecycleOwner)
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registers the back and skip buttons and the title as touch targets on the root view.
        TouchTargetExpander.
            expand(
                target = binding.root,
                TouchTarget(binding.btnBack),
                TouchTarget(binding.btnSkip),
                TouchTarget(binding.tvIntroTitle)
            )

        // Called only after the binding exists, because the presenter's work leads to the view
        // methods below, which all read the binding.
        presenter.start()
    }

    /**
     * Next is always wired; skip and back get a listener and become visible only when their flag
     * is true, otherwise they keep their layout visibility.
     */
    override fun setupActions(showSkip: Boolean, showBack: Boolean) {
        binding.btnNext.setOnClickListener {
            presenter.nextClicked()
        }

        binding.btnNext.text = faceGrabResourcesProvider.nextText()
        binding.btnShowDefaults.text = faceGrabResourcesProvider.showDefaultsText()
        binding.btnSkip.text = faceGrabResourcesProvider.skipText()
        binding.tvIntroTitle.text = faceGrabResourcesProvider.titleText()
        binding.tvIntroSubtitle.text = faceGrabResourcesProvider.subtitle()

        if (showSkip) {
            binding.btnSkip.visibility = View.VISIBLE
            binding.btnSkip.setOnClickListener {
                presenter.skipClicked()
            }
        }

        if (showBack) {
            binding.btnBack.visibility = View.VISIBLE
            binding.btnBack.setOnClickListener {
                // Routes through the activity's back dispatcher so any registered back callbacks
                // run as for a system back press.
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    override fun showVideo(videoResource: VideoResource, videoSeen: Boolean) {
        binding.playerView.visibility = View.VISIBLE

        // A seen video with a fallback URI reports to the presenter at the first rendered frame
        // instead of waiting for playback to end.
        if (videoSeen && videoResource.fallbackUri != null) {
            binding.playerView.addListener(object: Player.Listener {
                override fun onRenderedFirstFrame() {
                    // Each listener removes itself before notifying, so the presenter hears at
                    // most one event per setup.
                    binding.playerView.removeListener(this)
                    presenter.onVideoFirstFrame()
                }
                override fun onPlayerError(error: PlaybackException) {
                    binding.playerView.removeListener(this)
                    presenter.onVideoError()
                }
            })

            val cfg = PlayerConfig(
                uri = videoResource.uri,
                disableFilePreload = false,
                animateFirstFrame = 0
            )
            binding.playerView.setup(viewLifecycleOwner, cfg)
        } else {

            // Otherwise the presenter is told through the same onVideoFirstFrame call only when
            // playback reaches STATE_ENDED, so the full video plays first.
            binding.playerView.addListener(object: Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        binding.playerView.removeListener(this)
                        presenter.onVideoFirstFrame()
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    binding.playerView.removeListener(this)
                    presenter.onVideoError()
                }
            })

            val cfg = PlayerConfig(
                uri = videoResource.uri,
                animateFirstFrame = 0
            )
            
            // Setup audio if available
            if (videoResource.audioResId != null) {
                // Audio is attached only when audioResId is non-null; otherwise the player is set
                // up with video alone.
                val audioConfig = AudioConfig(
                    resId = videoResource.audioResId
                )
                binding.playerView.setup(viewLifecycleOwner, cfg, audioConfig)
            } else {
                binding.playerView.setup(viewLifecycleOwner, cfg)
            }
        }
    }

    override fun showFaceGrab(
        faceGrabImage: FaceGrabImage,
        showSkipButton: Boolean,
        showDefaultButton: Boolean
    ) {
        // The player is released before the face image is shown.
        binding.playerView.onDestroy(viewLifecycleOwner)
        binding.facegrabIntroChild.facegrabIntroChildContainer.visibility = View.VISIBLE

        val imageView = binding.facegrabIntroChild.facegrabIntroChildFaceIv
        val request = ImageRequest.Builder(imageView.context)
            .data(faceGrabImage.bitmap)
            .target(imageView)
            .build()
        // Coil loads the bitmap into the image view asynchronously, so the image may appear after
        // this method returns.
        Coil.imageLoader(imageView.context).enqueue(request)
        showButtons(showSkipButton, showDefaultButton)

        // applyTo runs at once only if the view is laid out with no pending layout; otherwise it
        // waits for the next layout pass.
        if (imageView.isLaidOut && !imageView.isLayoutRequested) {
            PersonalisedVideoManager.applyTo(binding.facegrabIntroChild.facegrabIntroChildFaceIv, faceGrabImage.position)
        } else {
            // Wait until the view is laid out.
            imageView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                    // Removed first so the position is applied only once, not on every later
                    // layout change.
                    v.removeOnLayoutChangeListener(this)
                    PersonalisedVideoManager.applyTo(binding.facegrabIntroChild.facegrabIntroChildFaceIv, faceGrabImage.position)
                }
            })
        }
    }

    override fun updateButtons(
        showSkipButton: Boolean,
        showDefaultButton: Boolean,
        isAnimated: Boolean
    ) {
        // The player can be null here; when present it is paused and moved to one millisecond
        // before the end, for example 7999 for a duration of 8000, so the last frame stays on
        // screen.
        val simplePlayer = binding.playerView.simpleExoPlayer
        if (simplePlayer != null) {
            simplePlayer.playWhenReady = false
            simplePlayer.seekTo(simplePlayer.duration - 1)
        }

        showButtons(showSkipButton, showDefaultButton, isAnimated)
    }

    /**
     * isAnimated defaults to false, so showFaceGrab shows the buttons at full opacity straight
     * away.
     */
    private fun showButtons(showSkipButton: Boolean, showDefaultButton: Boolean, isAnimated: Boolean = false) {
        fadeInView(binding.btnNext, isAnimated)

        if (showSkipButton) {
            fadeInView(binding.btnSkip, isAnimated)
            binding.btnSkip.setOnClickListener {
                presenter.skipClicked()
            }
        }
        if (showDefaultButton) {
            // The fade view is shown together with the show-defaults button and uses the same
            // animation setting.
            fadeInView(binding.btnShowDefaultsFade, isAnimated)
            fadeInView(binding.btnShowDefaults, isAnimated)
            binding.btnShowDefaults.setOnClickListener {
                presenter.showDefaultsClicked()
            }
        }
    }

    private fun fadeInView(view: View, isAnimated: Boolean) {
        // A view that is already visible is only set to alpha 1 and not faded again, so calling
        // this twice does not flash it back to transparent.
        if (!isAnimated || view.visibility == View.VISIBLE) {
            view.alpha = 1f
            view.visibility = View.VISIBLE
        } else {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            // Fades from 0 to 1 with the animator's default duration, and the view is already
            // VISIBLE while it fades.
            view.animate()
                .alpha(1f)
        }
    }

    companion object {
        private const val KEY_GRAB_INTRO_CONFIG = "grabIntroConfig"

        /**
         * Stores the config under the same key that onCreate reads back.
         */
        fun createArgs(config: GrabIntroConfig): Bundle {
            val args = Bundle()
            args.putParcelable(KEY_GRAB_INTRO_CONFIG, config)
            return args
        }
    }
}
