/*
 * A full-screen dialog that plays an instruction video with changing captions and a next button,
 * and reports playback to an injected presenter. The arguments built by create are read back in
 * onCreate to build the component that injects the presenter, and the presenter is attached once
 * the view exists. showVideo sets up the button, the caption switcher and the player listener, and
 * showCaption swaps the caption text. While resumed, a timer feeds the playback position to the
 * presenter, and the highest watched fraction is reported when next is clicked.
 */
package org.tordanor.tordanor.ui.facegrab.instructions.popup

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import res.Dimens
import res.Styles
import databinding.PhotoView
import interaction.InstructionsInteraction
import interaction.InstructionsType
import injection.Injector
import screen.InstructionsModule
import screen.InstructionsPresenter
import screen.InstructionsView
import anim.Transitions
import video.Caption
import video.VideoResource
import di.DataComponentProvider
import c2.Player
import org.tordanor.tordanor.commonui.views.player.PlayerConfig
import org.tordanor.tordanor.manager.language.LanguageManager
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.media3.common.PlaybackException
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.TextView
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.max

class InstructionsPopUpDialog : DialogFragment(), InstructionsView {

    companion object ArgsBuilder {

        /**
         * The keys must match those read in initPresenter; captions are copied into an ArrayList
         * so they can be read back with getParcelableArrayList.
         */
        fun create(
            type: InstructionsType,
            videoResource: VideoResource,
            videoCaptions: List<Caption>,
            buttonText: String
        ) = bundleOf(
            "type" to type,
            "videoResource" to videoResource,
            "videoCaptions" to ArrayList(videoCaptions),
            "buttonText" to buttonText
        )
    }

    @Inject
    lateinit var presenter: InstructionsPresenter

    /**
     * Set only between onCreateView and onDestroyView; requireBinding throws outside that window.
     */
    private var binding: PhotoView? = null

    private val requireBinding
        get() = binding!!

    /**
     * Highest fraction of the video reached; set to 1 on completion and reset when the view is
     * destroyed.
     */
    private var maxProgress = 0F

    private var disposable: Disposable? = null

    init {
        setStyle(STYLE_NO_FRAME, Styles.instructionsPopUp)
    }

    private fun onNextClick(view: View) {
        // Fraction of the video watched so far; never decreases
        val player = requireBinding.player.player
        // Example: at 15000 ms of 60000 ms the fraction is 0.25, but an earlier 0.8 stays; with no
        // player, 0 is compared, so the stored value stands.
        maxProgress = max(
            maxProgress,
            if (player != null) player.currentPosition.toFloat() / player.duration else 0F
        )

        presenter.updateMaxProgress(maxProgress)
    }

    /**
     * Builds each view the caption switcher alternates between, sized in pixels from the caption
     * dimension.
     */
    private fun createCaptionView(): View {
        return TextView(requireContext()).apply {
            letterSpacing = 0.03F
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(Dimens.captionTextSize))
            // Keeps the current font family and only makes it bold.
            setTypeface(typeface, Typeface.BOLD)
        }
    }

    private fun initPresenter() {
        // Uses the nearest ancestor fragment that implements InstructionsInteraction, else the
        // activity, else throws IllegalStateException; each argument is asserted non-null, so a
        // missing key throws.
        InstructionsComponent
            .builder()
            .dependencies((Injector.get(this) as DataComponentProvider).dataComponent())
            .module(
                InstructionsModule(
                    this,
                    generateSequence(parentFragment) { it.parentFragment }
                        .filterIsInstance(InstructionsInteraction::class.java)
                        .firstOrNull()
                        ?: requireActivity() as? InstructionsInteraction
                        ?: kotlin.error("No interaction ${InstructionsInteraction::class.simpleName} found in parent fragments or parent activity"),
                    requireArguments().getParcelable("type")!!,
                    requireArguments().getParcelable("videoResource")!!,
                    requireArguments().getParcelableArrayList("videoCaptions")!!,
                    requireArguments().getString("buttonText")!!
                )
            )
            .build()
            .inject(this)
    }

    /**
     * Back presses go to the presenter instead of the default dismissal, since super is not
     * called.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) = object : Dialog(requireContext(), theme) {
        override fun onBackPressed() {
            presenter.onBackPressed()
        }
    }

    override fun showVideo(
        videoResource: VideoResource,
        buttonText: String,
        nextEnabled: Boolean
    ) {
        requireBinding.next.isEnabled = nextEnabled
        requireBinding.next.text = buttonText
        requireBinding.next.setOnClickListener(::onNextClick)

        requireBinding.captionSwitcher.setFactory(::createCaptionView)
        requireBinding.captionSwitcher.setInAnimation(requireContext(), Transitions.slideIn)
        requireBinding.captionSwitcher.setOutAnimation(requireContext(), Transitions.slideOut)

        requireBinding.player.setup(
            viewLifecycleOwner,
            PlayerConfig.Simple(videoResource.uri, repeatMode = 2)
        )

        requireBinding.player.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // An automatic transition counts as finishing the video: progress becomes full and
                // next is enabled even if it started disabled.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    maxProgress = 1F
                    presenter.onVideoCompleted()
                    requireBinding.next.isEnabled = true
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // A playback error also enables next, so the user is not stuck on a broken video.
                requireBinding.next.isEnabled = true
            }
        })
    }

    override fun showCaption(caption: Caption?) {
        // A null caption clears the text.
        requireBinding.captionSwitcher.setText(caption?.text() ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPresenter()
        LanguageManager.applyLanguage(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = PhotoView.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // Resetting here makes a recreated view start counting progress from zero.
        maxProgress = 0F
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while paused; onResume subscribes anew, so each resume starts a fresh
        // timer.
        disposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Polls the playback position roughly 30 times per second
        disposable = Observable.interval(1000 / 30, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                requireBinding.player.currentPosition
            }
            .subscribe {
                presenter.onPositionChanged(it)
            }
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the full screen each time it starts.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attaching only after the view is created means view methods called during attach can use
        // requireBinding.
        presenter.attach()
    }
}
