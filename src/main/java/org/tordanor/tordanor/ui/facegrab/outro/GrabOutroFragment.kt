/*
 * Plays a configured outro video and, while the fragment is resumed and the video has not ended,
 * polls the player position about 30 times a second on the main thread and passes each value to
 * the presenter's seek. The presenter gets its config from the fragment arguments in onCreate and
 * is attached in onViewCreated. The OutroView callback showOutro sets up the player, its listener
 * and the optional skip and back buttons. Ending or failing playback stops the polling and
 * notifies the presenter. The nullable binding, the ended flag and the progress subscription are
 * shared across lifecycle callbacks, so the binding is usable only between onCreateView and
 * onDestroyView.
 */
package org.tordanor.tordanor.ui.facegrab.outro

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import Uh.FragmentGrabOutroBinding
import Vh.ResourceComponentProvider
import Ye.Injector
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import di.OutroConfig
import di.OutroHost
import di.OutroPresenter
import di.OutroView
import di.RedeemSource
import ff.ContentComponentProvider
import hi.VideoResource
import jl.TouchTarget
import el.TouchTargetExpander
import of.BaseFragment2
import org.tordanor.tordanor.commonui.views.player.PlayerConfig
import org.tordanor.tordanor.commonui.views.player.PlayerSources
import tg.DataComponentProvider
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Plays the face grab outro video and reports its playback position to the presenter.
 */
class GrabOutroFragment : BaseFragment2(), OutroView {
    
    companion object {
        /**
         * The key written here must match the one onCreate reads back, or onCreate throws on the
         * missing config.
         */
        fun createArgs(config: OutroConfig): Bundle {
            return Bundle().apply {
                putParcelable("grabOutroConfig", config)
            }
        }
    }
    
    @Inject
    lateinit var presenter: OutroPresenter
    
    private var binding: FragmentGrabOutroBinding? = null
    
    // Playback position polling
    private var progressSubscription: Disposable? = null
    /**
     * Set only when the player reports STATE_ENDED, so onResume does not restart polling after the
     * video has finished; onDestroyView resets it so a recreated view polls again.
     */
    private var ended = false
    
    // Button click handlers
    private fun onSkipClick(ignore: View) {
        presenter.onSkip()
    }
    
    private fun onBackClick(ignore: View) {
        presenter.onBack()
    }
    
    // Maps a timer tick to the player's current position
    private fun currentPositionOf(l: Long) = requireBinding().player.currentPosition
    
    // Reports the polled position to the presenter
    private fun seekTo(position: Long) {
        presenter.seek(position)
    }
    
    override fun injectDependencies() {
        val dataComponent = (Injector.getComponent(this) as DataComponentProvider).dataComponent
        val contentComponent = (Injector.getComponent(this) as ContentComponentProvider).contentComponent
        val presentationComponent = (Injector.getComponent(this) as ResourceComponentProvider).resourceComponent
        
        val builder = OutroComponent.builder()
            .dataComponent(dataComponent)
            .contentComponent(contentComponent)
            .resourceComponent(presentationComponent)
        
        // Walks up the parent fragments, nearest first, and uses the first OutroHost it finds,
        // then falls back to the activity; with no host anywhere, injection fails with
        // IllegalStateException.
        val redeemViewModelParent = generateSequence(parentFragment) { it.parentFragment }
            .filterIsInstance<OutroHost>()
            .firstOrNull()
            ?: (requireActivity() as? OutroHost)
            ?: throw IllegalStateException("No interaction ${OutroHost::class.simpleName} found in parent fragments or parent activity")
        
        builder.outroModule(RedeemSource(this, redeemViewModelParent))
            .build()
            .inject(this)
    }
    
    override fun showOutro(videoResource: VideoResource, skipText: String, showSkip: Boolean, showBack: Boolean) {
        val config = PlayerConfig(
            videoUri = videoResource.uri,
            startPosition = 0L,
            subtitles = videoResource.subtitle,
            repeatCount = 0
        )

        val player = requireBinding().player
        // A raw resource id takes priority and is played through a RawVideo source from position
        // 0; otherwise the player is set up from the config's URI alone.
        if (videoResource.rawResId != null) {
            player.setup(viewLifecycleOwner, config, PlayerSources.RawVideo(videoResource.rawResId, 0L, videoResource.subtitle))
        } else {
            player.setup(viewLifecycleOwner, config)
        }
        
        // Listen for video end, errors and size changes
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    ended = true
                    // Stop polling and signal end
                    progressSubscription?.dispose()
                    presenter.onVideoEnded()
                }
            }
            
            override fun onPlayerError(error: PlaybackException) {
                // Polling stops, but ended stays false, so a later onResume starts polling again.
                progressSubscription?.dispose()
                presenter.onVideoError()
            }
            
            override fun onVideoSizeChanged(size: VideoSize) {
                val videoSize = Size(size.width, size.height)
                // For example, a 1920×1080 video gives Size(1920, 1080), passed along with the
                // player's resize mode and the face container view.
                presenter.updateVideoSize(videoSize, requireBinding().player.resizeMode, requireBinding().faceContainer)
            }
        })
        
        // Setup buttons
        if (showSkip) {
            // When showSkip is false, this code leaves the button's visibility as the layout
            // defines it.
            requireBinding().btnSkip.visibility = View.VISIBLE
            requireBinding().btnSkip.text = skipText
            requireBinding().btnSkip.setOnClickListener { this.onSkipClick(it) }
        }
        
        if (showBack) {
            requireBinding().btnBack.visibility = View.VISIBLE
            requireBinding().btnBack.setOnClickListener { this.onBackClick(it) }
        }
    }
    
    private fun requireBinding(): FragmentGrabOutroBinding {
        // Throws NullPointerException when called before onCreateView or after onDestroyView.
        return binding!!
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must already be injected here, since lateinit throws if it is read unset.
        val config = requireArguments().getParcelable<OutroConfig>("grabOutroConfig")!!
        presenter.setConfig(config)
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentGrabOutroBinding.inflate(inflater, container, false)
        return requireBinding().root
    }
    
    override fun onDestroyView() {
        binding = null
        ended = false
        presenter.onDestroyView()
        super.onDestroyView()
    }
    
    override fun onPause() {
        super.onPause()
        // Pairs with the subscription in onResume, so the position is polled only while the
        // fragment is resumed.
        progressSubscription?.dispose()
    }
    
    override fun onResume() {
        super.onResume()
        
        // Poll the playback position while the video hasn't ended
        if (!ended) {
            // 1000 ms / 33 ms gives about 30 ticks per second; interval emits on a background
            // scheduler, and observeOn moves each tick to the main thread before the player is
            // read.
            progressSubscription = Observable
                .interval(33, TimeUnit.MILLISECONDS)  // ~30fps
                .observeOn(AndroidSchedulers.mainThread())
                .map(::currentPositionOf)
                .subscribe(::seekTo)
        }
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        TouchTargetExpander.expand(
            requireBinding().root,
            TouchTarget(requireBinding().btnBack),
            TouchTarget(requireBinding().btnSkip)
        )
        
        // Attached after the binding exists, so view callbacks such as showOutro can use the
        // player and buttons.
        presenter.attach()
    }
}
