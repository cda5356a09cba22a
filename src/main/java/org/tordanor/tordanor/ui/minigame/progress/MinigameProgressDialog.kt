/*
 * Shows a minigame's progress as a row of filled and empty indicators over a blurred snapshot of a
 * view from the host activity. onCreate reads the game type, reward id and progress from the
 * bundle built by createArguments. onCreateView inflates the layout with a theme picked by game
 * type, sets texts and button listeners, and adds the game image and indicators. onViewCreated
 * finds the parent view by the id in the arguments and schedules BlurBackgroundTask to run once
 * before the first draw; the task blurs a snapshot of that view and, on first display, reveals and
 * scales in the content. shouldAnimate is shared by the fragment and the task, and the task clears
 * it after animating so the entrance plays at most once per instance.
 */
package org.tordanor.tordanor.ui.minigame.progress

import base.BaseDialogFragment
import coil.Coil
import coil.request.ImageRequest
import common.dpToPx
import common.fragmentComponentHolder
import databinding.MinigameProgressBinding
import injection.MinigameProgressComponent
import insets.InsetsListener
import minigames.R
import model.GameType
import strings.StringsProvider
import views.TouchTargetExpander
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.drawToBitmap
import javax.inject.Inject
import org.tordanor.tordanor.manager.language.applyAppLanguage

class MinigameProgressDialog : BaseDialogFragment() {
    private var _binding: MinigameProgressBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it at any other time throws.
     */
    private val binding get() = _binding!!

    @Inject
    lateinit var stringsProvider: StringsProvider

    private var dismissCallback: (() -> Unit)? = null
    private var parentView: View? = null
    /**
     * Number of indicators drawn filled; maxProgress is the total number of indicators.
     */
    private var progress: Int = 0
    private var maxProgress: Int = 0
    /**
     * Cleared in onViewCreated when the fragment is restored from saved state, and cleared by
     * BlurBackgroundTask after it plays the entrance.
     */
    var shouldAnimate = true
    private var _gameType: GameType? = null
    /**
     * The getter throws until onCreate has read the argument, and onCreateView depends on it.
     */
    var gameType: GameType
        get() = _gameType!!
        set(value) {
            _gameType = value
        }
    private var rewardId = ""

    fun setProgress(value: Int, maxProgress: Int) {
        this.progress = value
        this.maxProgress = maxProgress
    }

    fun setRewardId(value: String) {
        this.rewardId = value
    }

    companion object {
        /**
         * Keys must match the ones read in onCreate and onViewCreated; parentId is a view id that
         * is looked up in the host activity.
         */
        fun createArguments(
            gameType: GameType,
            rewardId: String,
            currentProgress: Int,
            maxProgress: Int,
            parentId: Int
        ): Bundle {
            return bundleOf(
                "gameType" to gameType,
                "rewardId" to rewardId,
                "currentProgress" to currentProgress,
                "progressMax" to maxProgress,
                "parentId" to parentId
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView reads stringsProvider.
        injectDependencies()
        val context = requireContext()
        applyAppLanguage(context)
        val arguments = requireArguments()
        // Missing gameType or rewardId throws here, but a missing int reads as 0, so a bundle
        // without progressMax draws no indicators.
        gameType = arguments.getParcelable("gameType")!!
        val rewardId = arguments.getString("rewardId")!!
        setRewardId(rewardId)
        setProgress(
            arguments.getInt("currentProgress"),
            arguments.getInt("progressMax")
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Any game type other than BALLOONS falls back to the stars theme.
        val themeId = if (gameType == GameType.BALLOONS) {
            R.style.BalloonsPinTheme
        } else {
            R.style.StarsPinTheme
        }
        val context = requireContext()
        // Inflating through a cloned inflater applies the chosen theme to every view in the
        // layout.
        _binding = MinigameProgressBinding.inflate(
            inflater.cloneInContext(
                ContextThemeWrapper(
                    context,
                    themeId
                )
            ), container, false
        )
        TouchTargetExpander.expand(binding.root, InsetsListener(binding.parent))

        binding.title.setText(stringsProvider.progressTitle())
        binding.subtitle.setText(stringsProvider.progressSubtitle())
        binding.btnContinue.setText(stringsProvider.continueText())

        // Skip and continue behave the same way: the dialog is dismissed, then the callback runs
        // if one is set.
        binding.btnSkip.setOnClickListener {
            dismiss()
            dismissCallback?.invoke()
        }

        binding.btnContinue.setOnClickListener {
            dismiss()
            dismissCallback?.invoke()
        }

        setGameImage()
        addProgressIcons()

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Clearing the listener and callback on detach stops a later dismiss from invoking a callback
     * held by a detached fragment.
     */
    override fun onDetach() {
        super.onDetach()
        dialog?.setOnDismissListener(null)
        dismissCallback = null
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart because the dialog exists by then; a dismissal that does not come from a
        // button takes the same path as the buttons.
        dialog?.setOnDismissListener {
            dismiss()
            dismissCallback?.invoke()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If fragment is recreated, don't animate again
        shouldAnimate = shouldAnimate && savedInstanceState == null

        // If no view has that id, parentView stays null and the return below skips the blur task.
        arguments?.let {
            parentView = requireActivity().findViewById(it.getInt("parentId"))
        }

        val blurView = binding.ivBlur
        val container = binding.container

        // Kept invisible until the pre-draw task sets it back to full alpha and starts the scale.
        if (shouldAnimate) {
            container.alpha = 0f
        }

        // Blur a snapshot of the parent view right before the dialog is drawn
        val task = BlurBackgroundTask(
            blurView = blurView,
            parentView = parentView ?: return,
            dialog = this,
            container = container
        )
        // The listener runs the task once, just before the next draw, and then removes itself.
        OneShotPreDrawListener.add(view, task)
    }

    /**
     * Runs on the main thread during the pre-draw pass and holds the dialog so it can read and
     * clear shouldAnimate.
     */
    private class BlurBackgroundTask(
        private val blurView: ImageView,
        private val parentView: View,
        private val dialog: MinigameProgressDialog,
        private val container: ConstraintLayout,
    ) : Runnable {
        override fun run() {
            // drawToBitmap requires the parent to be laid out, which is why this runs in the
            // pre-draw pass and not earlier.
            val bitmap = parentView.drawToBitmap()

            val imageLoader = Coil.imageLoader(blurView.context)
            val loadRequest = ImageRequest.Builder(blurView.context)
                .data(bitmap)
                .target(blurView)
                .apply {
                    i(ColorDrawable(Color.TRANSPARENT))
                    val context = dialog.requireContext()
                    // The result of dpToPx(12) is clamped to 0..25, so any larger value becomes
                    // 25.
                    val radius = dpToPx(12).coerceIn(0f, 25f)
                    transformations(
                        H4.a_2(
                            context,
                            radius,
                            8f
                        )
                    )
                    c(200)
                }
                .build()
            // The load is asynchronous, so the fade and scale below start without waiting for the
            // blurred image.
            imageLoader.enqueue(loadRequest)

            if (dialog.shouldAnimate) {
                // The blur image fades in over 200 ms while the content scales in.
                blurView.alpha = 0f
                blurView.animate().setDuration(200).alpha(1f)
                container.alpha = 1f
                dialog.playScaleAnimation(container)
                dialog.shouldAnimate = false
            }
        }
    }

    private fun injectDependencies() {
        val appComponent = (fragmentComponentHolder(this) as MinigameProgressComponent).progressComponent()
        appComponent.inject(this)
    }

    private fun addProgressIcons() {
        val margin = resources.getDimensionPixelSize(R.dimen.small_space)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.leftMargin = margin
        layoutParams.rightMargin = margin

        // Adds maxProgress icons, with the first progress of them filled; for example, progress 2
        // and max 5 gives 2 filled and 3 empty icons. A max of 0 adds none, and progress above max
        // fills all of them.
        for (i in 0..<maxProgress) {
            val progressImageView = ImageView(context)
            // All icons share one LayoutParams instance, so changing it affects every icon.
            progressImageView.layoutParams = layoutParams
            if (i < progress) {
                progressImageView.setImageResource(R.drawable.progress_indicator_filled)
            } else {
                progressImageView.setImageResource(R.drawable.progress_indicator_empty)
            }
            binding.progressIcons.addView(progressImageView)
        }
    }

    private fun setGameImage() {
        // Reads _gameType directly, so it does not throw; other game types keep the image set in
        // the layout.
        if (_gameType == GameType.STARS) {
            binding.gameImage.setImageResource(R.drawable.ic_star_game)
        } else if (_gameType == GameType.BALLOONS) {
            binding.gameImage.setImageResource(R.drawable.ic_balloon_single)
        }
    }

    private fun playScaleAnimation(view: View) {

        // Scales from 10% to full size on both axes, pivoting on the right edge and the top, so
        // the view grows out of its top-right corner.
        val scale: Animation = ScaleAnimation(
            0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF, 1f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        scale.duration = 300
        scale.interpolator = AccelerateDecelerateInterpolator()
        view.startAnimation(scale)
    }
}
