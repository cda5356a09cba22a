/*
 * Shows a full-screen dialog whose markdown text and one or two buttons come from the arguments
 * bundle, and reports button clicks to a DialogInteraction found by walking up the parent
 * fragments and then the activity. Callers build it with newInstance, which stores every value in
 * the arguments. Those arguments are read back through getters, so the values survive fragment
 * re-creation. The receiver and the Markwon renderer are set in onCreate, the views are bound in
 * onViewCreated, and the window is resized in onStart. Each click dismisses the dialog first and
 * then passes the dialogId to the receiver.
 */
package org.tordanor.tordanor.commonui.views.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import bf.DialogColors
import bf.DialogTheme
import ef.DialogFullScreenBinding
import Hf.DialogInteraction
import F9.MarkwonPlugins
import el.TouchTargetExpander
import io.noties.markwon.Markwon
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Use [FullScreenDialog.newInstance] to create the dialog. A parent fragment or the activity must implement
 * [DialogInteraction] to handle interactions.
 */
open class FullScreenDialog() : DialogFragment() {

    /**
     * Keys for the arguments bundle; the getters below read the values back under the same keys.
     */
    companion object {
        private const val ARG_DIALOG_ID = "dialog_id"
        private const val ARG_DIALOG_TEXT = "txt_dialog"
        private const val ARG_PRIMARY_BUTTON_TEXT = "txt_primary_action"
        private const val ARG_SECONDARY_BUTTON_TEXT = "txt_secondary_action"
        private const val ARG_HIDE_SYSTEM_UI = "hide_system_ui"

        /**
         * For example, newInstance("Hi", "OK") stores a null secondary text, false for
         * hideSystemUi and id 0, so only the primary button is shown.
         */
        fun newInstance(
            dialogText: String,
            primaryAction: String,
            secondaryAction: String? = null,
            hideSystemUi: Boolean = false,
            dialogId: Int = 0
        ) = FullScreenDialog().apply {
            arguments = createArguments(dialogText, primaryAction, secondaryAction, hideSystemUi, dialogId)
        }

        /**
         * Public so that code outside this class can build the same bundle, with the same keys,
         * that newInstance uses.
         */
        fun createArguments(
            dialogText: String,
            primaryAction: String,
            secondaryAction: String?,
            hideSystemUi: Boolean,
            dialogId: Int,
        ) = bundleOf(
            ARG_DIALOG_TEXT to dialogText,
            ARG_PRIMARY_BUTTON_TEXT to primaryAction,
            ARG_SECONDARY_BUTTON_TEXT to secondaryAction,
            ARG_HIDE_SYSTEM_UI to hideSystemUi,
            ARG_DIALOG_ID to dialogId,
        )
    }

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: DialogFullScreenBinding? = null
    private lateinit var interaction: DialogInteraction

    private lateinit var markwon: Markwon

    private val binding get() = _binding!!
    /**
     * Falls back to 0 when no id was stored or there are no arguments, so dialogs created without
     * an id all report 0.
     */
    private val dialogId get() = arguments?.getInt(ARG_DIALOG_ID, 0) ?: 0

    private val hideSystemUi get() = arguments?.getBoolean(ARG_HIDE_SYSTEM_UI) ?: false

    /**
     * Open so a subclass can supply button texts without arguments; a null value hides the
     * matching button.
     */
    open val primaryAction: CharSequence? get() = arguments?.getString(ARG_PRIMARY_BUTTON_TEXT)
    open val secondaryAction: CharSequence? get() = arguments?.getString(ARG_SECONDARY_BUTTON_TEXT)

    /**
     * Text shown in the dialog, rendered as markdown
     */
    open val dialogText: CharSequence get() = arguments?.getString(ARG_DIALOG_TEXT, "") ?: ""

    init {
        // Runs in the constructor, so the frameless style and theme are set before the dialog is
        // created.
        setStyle(STYLE_NO_FRAME, DialogTheme.FullScreenDialogTheme)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Look for the interaction in the parent fragments first, then in the activity
        var parent: Fragment? = parentFragment
        // Climbs the fragment hierarchy and stops at the nearest ancestor that implements
        // DialogInteraction.
        while (parent != null && parent !is DialogInteraction) {
            parent = parent.parentFragment
        }
        val found = parent as? DialogInteraction ?: requireActivity() as? DialogInteraction
        // Fails fast with IllegalStateException when neither an ancestor fragment nor the activity
        // implements the interface.
        interaction = found ?: error("No interaction ${DialogInteraction::class.simpleName} found in parent fragments or parent activity")

        markwon = Markwon.builder(requireContext())
            .usePlugin(MarkwonPlugins.create())
            .build()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = DialogFullScreenBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        if (hideSystemUi) {
            TouchTargetExpander.expandTouchTargets(this)

            // whenStarted runs the block only while the lifecycle is at least STARTED, so the
            // repeated call after 50 ms is suspended if the dialog stops first.
            lifecycleScope.launch {
                whenStarted {
                    delay(50)
                    TouchTargetExpander.expandTouchTargets(this@FullScreenDialog)
                }
            }
        }

        // Ties the Dialog's own dismissal (for example from back or an outside touch) to the
        // fragment's dismiss, so the fragment is removed too.
        dialog?.setOnDismissListener {
            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        view.setBackgroundColor(ContextCompat.getColor(requireContext(), DialogColors.DialogBackground))
        val tvText = binding.tvText
        markwon.setMarkdown(tvText, dialogText.toString())

        val positiveButtonText = primaryAction

        binding.btnPrimary.setText(positiveButtonText)
        binding.btnPrimary.isVisible = positiveButtonText != null

        val secondaryActionText = secondaryAction
        binding.btnSecondary.setText(secondaryActionText)
        binding.btnSecondary.isVisible = secondaryActionText != null


        binding.btnPrimary.setOnClickListener {
            // Dismisses before the callback, so a receiver that opens another dialog does so after
            // this one has gone.
            dismiss()
            interaction.onPrimaryActionClicked(dialogId)
        }

        binding.btnSecondary.setOnClickListener { view ->
            dismiss()
            interaction.onSecondaryActionClicked(dialogId)
        }
    }
}
