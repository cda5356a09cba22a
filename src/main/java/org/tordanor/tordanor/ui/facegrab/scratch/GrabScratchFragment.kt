/*
 * Hosts the scratch step of the face-grab flow. The user erases parts of a face bitmap, can undo
 * strokes, and then confirms. Dagger injection builds the presenter with this fragment as
 * RedeemSource, together with a GrabScratchInteraction found among the parent fragments or the
 * activity. setupViews wires the controls and hides them behind the loader, and showScratchSteps
 * loads the face and steps and reveals them. Confirmation sends the erased bitmap and the step
 * list to the presenter. The showInstructions flag survives recreation, so instructions are
 * requested once.
 */
package org.tordanor.tordanor.ui.facegrab.scratch

import dialogs.DialogInteraction
import res.DimenIds
import databinding.GrabScratchBinding
import facegrab.FaceGrabProvider
import injection.Injector
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.view.isInvisible
import androidx.fragment.app.Fragment
import viewutils.TouchTargetExpander
import contentcomponent.ContentComponentProvider
import grabscratch.GrabScratchInteraction
import grabscratch.GrabScratchModule
import grabscratch.GrabScratchPresenter
import grabscratch.RedeemSource
import grabscratch.ScratchStep
import insets.InsetsListener
import insets.TouchTarget
import base.BaseFragment2
import javax.inject.Inject
import org.tordanor.tordanor.commonui.views.dialog.FullScreenDialog
import datacomponent.DataComponentProvider

class GrabScratchFragment : BaseFragment2(), RedeemSource, DialogInteraction {

    @Inject
    lateinit var presenter: GrabScratchPresenter

    /**
     * Non-null only between onCreateView and onDestroyView. Reading binding outside that window
     * throws.
     */
    private var _binding: GrabScratchBinding? = null

    private val binding get() = _binding!!

    private var showInstructions = true

    /**
     * Bound to the main looper, so the delayed draw tasks run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val drawBeginTask = Runnable {
        binding.root.B0()
    }

    private val drawEndTask = Runnable {
        binding.root.D0()
    }

    private fun removeTasks(vararg tasks: Runnable) {
        tasks.forEach {
            handler.removeCallbacks(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = GrabScratchBinding.inflate(
            inflater,
            container,
            false
        )

        return binding.root
    }

    override fun onDestroyView() {
        // Pending tasks must go before the binding is cleared, or a late task would hit a null
        // binding.
        handler.removeCallbacksAndMessages(null)
        _binding = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_SHOW_INSTRUCTIONS, showInstructions)

        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TouchTargetExpander.expand(
            binding.root,
            TouchTarget(binding.header.btnBack),
            TouchTarget(binding.header.btnSkip),
            object : InsetsListener {
                override fun onCutoutHeightChanged(cutoutHeight: Int) {
                   binding.root.requestLayout()
                }
            }
        )

        if (savedInstanceState != null) {
            // The saved flag replaces the default only when the fragment is being restored.
            showInstructions = savedInstanceState.getBoolean(STATE_SHOW_INSTRUCTIONS, showInstructions)
        }

        presenter.onViewReady()
    }

    override fun inject() {
        val builder = DaggerGrabScratchComponent.builder()
            .dataComponent(Injector.get<DataComponentProvider>(this).provide())
            .contentComponent(Injector.get<ContentComponentProvider>(this).provide())
            .faceGrabProvider(Injector.get<FaceGrabProvider>(this).provide())

        // Walks up from the direct parent, and the nearest fragment implementing the interface
        // wins.
        var fragment: Fragment? = parentFragment
        var interaction: GrabScratchInteraction? = null

        // Look for the interaction in the parent fragments first, then in the activity
        while (fragment != null) {
            if (fragment is GrabScratchInteraction) {
                interaction = fragment
                break
            }
            fragment = fragment.parentFragment
        }

        if (interaction == null) {
            // The safe cast yields null instead of throwing when the activity does not implement
            // the interface.
            interaction = requireActivity() as? GrabScratchInteraction
        }

        if (interaction == null) {
            throw IllegalStateException("No interaction ${GrabScratchInteraction::class.simpleName} " +
                    "found in parent fragments or parent activity")
        }

        // The module receives this fragment and the interaction found above.
        builder.module(GrabScratchModule(this, interaction))
            .build()
            .inject(this)
    }

    /**
     * Any dialog result, whatever its id, confirms the scratch.
     */
    override fun onDialogResult(dialogId: Int) {
        confirmScratch()
    }

    override fun showScratchSteps(inputFace: Bitmap, scratchSteps: List<ScratchStep>) {
        // Replaces the contents of the view's existing list rather than swapping the list itself.
        binding.scratchView.scratchSteps.clear()
        binding.scratchView.scratchSteps.addAll(scratchSteps)
        binding.scratchView.faceBitmap = inputFace
        setButtonsEnabled(binding.scratchView.hasBeenModified)
        setLoadingState(true)
    }

    override fun setupViews(
        title: String,
        subtitle: String,
        unscratchFaceDialogTitle: String,
        unscratchFaceDialogPrimaryText: String,
        unscratchFaceDialogSecondaryText: String,
        brushSliderProgress: Int
    ) {
        // Hides the controls and shows the loader until showScratchSteps reverses it.
        setLoadingState(false)

        binding.header.btnBack.setOnClickListener {
            presenter.onBackPressed()
        }

        binding.header.titleText.setText(title)

        binding.header.subtitleText.setText(subtitle)

        binding.header.progressBar.progress = 2

        val minBrush = resources.getDimensionPixelSize(DimenIds.brush_size_min)
        val maxBrush = resources.getDimensionPixelSize(DimenIds.brush_size_max)

        binding.brushSlider.setOnSeekBarChangeListener(
            BrushSizeListener(
                minBrush,
                maxBrush,
                this
            )
        )

        // Set after the listener is attached, so a change from the bar's current value reaches the
        // stroke width.
        binding.brushSlider.progress = brushSliderProgress

        setButtonsEnabled(false)

        binding.confirmButton.setOnClickListener {
            confirmScratch()
        }

        // The counter lives in the touch listener's closure and restarts at zero on each
        // setupViews.
        var textTapCount = 0

        // Because of short-circuiting, only an ACTION_DOWN while confirm is disabled increments
        // the count. The second such tap shows the dialog and resets the count. Returning false
        // leaves the event to the overlay's own handling.
        binding.touchOverlay.setOnTouchListener { _, event ->
            if (!binding.confirmButton.isEnabled
                && event.actionMasked == MotionEvent.ACTION_DOWN
                && ++textTapCount >= 2) {
                showUnscratchedDialog(
                    unscratchFaceDialogTitle,
                    unscratchFaceDialogPrimaryText,
                    unscratchFaceDialogSecondaryText
                )

                textTapCount = 0
            }
            false
        }

        binding.resetButton.setOnClickListener {
            binding.scratchView.undoLastScratch()
            setButtonsEnabled(binding.scratchView.hasBeenModified)
        }

        // Each stroke start cancels both pending tasks and schedules drawBeginTask for 100 ms
        // later. A stroke shorter than that cancels it at onDrawEnd, so only drawEndTask runs, 400
        // ms after the stroke ends.
        binding.scratchView.onDrawBegin = {
            removeTasks(drawBeginTask, drawEndTask)
            handler.postDelayed(drawBeginTask, 100)
        }

        binding.scratchView.onDrawEnd = {
            setButtonsEnabled(binding.scratchView.hasBeenModified)
            removeTasks(drawBeginTask, drawEndTask)
            handler.postDelayed(drawEndTask, 400)
        }

        if (showInstructions) {
            presenter.onInstructionsRequested()
            showInstructions = false
        }
    }

    private fun confirmScratch() {
        // Throws if the view has no erased bitmap yet. The live step list is passed, not a copy.
        presenter.onScratchConfirmed(
            binding.scratchView.erasedFaceBitmap!!,
            binding.scratchView.scratchSteps
        )
    }

    private fun showUnscratchedDialog(title: String, primaryText: String, secondaryText: String) {
        FullScreenDialog.newInstance(title, primaryText, secondaryText)
            .show(childFragmentManager, FullScreenDialog::class.java.simpleName)

        presenter.onUnscratchedDialogShown()
    }

    /**
     * Reset and confirm are always enabled or disabled together.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        val buttons = listOf(
            binding.resetButton,
            binding.confirmButton
        )

        for (button in buttons) {
            button.isEnabled = enabled
        }
    }

    /**
     * When ready is true, the controls are shown and the loader is hidden; when false, the
     * reverse.
     */
    private fun setLoadingState(ready: Boolean) {
        val views = listOf(
            binding.brushSlider,
            binding.resetButton,
            binding.scratchView,
            binding.confirmButton
        )

        for (view in views) {
            view.setVisibility(if (ready) View.VISIBLE else View.INVISIBLE)
        }

        binding.loader.isInvisible = ready
    }

    private inner class BrushSizeListener(
        private val minSize: Int,
        private val maxSize: Int,
        private val fragment: GrabScratchFragment
    ) : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Maps progress linearly onto the pixel range. With min 10, max 50 and bar max 100,
            // progress 25 gives 10 + 0.25 * 40 = 20.
            fragment.binding.scratchView.eraseStrokeWidth = minSize + (progress.toFloat() / seekBar.max.toFloat() * (maxSize - minSize))
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

    companion object {
        /**
         * Bundle key for showInstructions.
         */
        private const val STATE_SHOW_INSTRUCTIONS = "stateShowInstructions"
    }
}
