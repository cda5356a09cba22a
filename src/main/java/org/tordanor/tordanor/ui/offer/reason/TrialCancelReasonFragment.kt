/*
 * Shows a Compose list of five trial cancellation reasons and passes the picked one to a
 * TrialCancelInteraction. The interaction is resolved in onAttach, before onCreateView and
 * onViewCreated use it. Once the view exists, the fragment calls onReady on it, and each selection
 * is forwarded through onReasonSelected.
 */
package org.tordanor.tordanor.ui.offer.reason

import cancelreason.ReasonQuestion
import cancelreason.ReasonQuestionList
import cancelreason.TrialCancelInteraction

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource

import base.BaseOnboardingFragment

import designsystem.AppTheme

import localization.R

class TrialCancelReasonFragment : BaseOnboardingFragment() {

    /**
     * Assigned only in onAttach; reading it before attach throws because it is lateinit.
     */
    private lateinit var interaction: TrialCancelInteraction

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The nearest parent fragment implementing the interaction is used, otherwise the activity.
        var parent = parentFragment
        while (parent != null && parent !is TrialCancelInteraction) {
            parent = parent.parentFragment
        }
        // The activity is only the fallback when the loop ran out of ancestors; if the chosen
        // candidate does not implement the interaction, attaching fails with this exception.
        interaction = (parent ?: requireActivity()) as? TrialCancelInteraction
            ?: throw IllegalStateException(
                "No interaction ${TrialCancelInteraction::class.simpleName} found in parent fragments or parent activity"
            )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, so it is tied
            // to the fragment's view rather than the window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    // Each question pairs a localized label with a fixed key string, so the value
                    // sent to onReasonSelected does not depend on the device language.
                    ReasonQuestionList(
                        questions = listOf(
                            ReasonQuestion(stringResource(R.string.cancel_reason_expensive), "expensive"),
                            ReasonQuestion(stringResource(R.string.cancel_reason_afraid_charge), "afraidCharge"),
                            ReasonQuestion(stringResource(R.string.cancel_reason_not_interested), "notInterested"),
                            ReasonQuestion(stringResource(R.string.cancel_reason_too_short_trial), "tooShortTrial"),
                            ReasonQuestion(stringResource(R.string.cancel_reason_other), "other"),
                        ),
                    ) { interaction.onReasonSelected(it.reason) }
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView returned the ComposeView, so the interaction is told the screen
        // is ready only once its view exists.
        interaction.onReady()
    }
}
