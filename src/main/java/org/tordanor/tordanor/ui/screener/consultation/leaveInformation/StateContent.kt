/*
 * Renders the leave-information screen from the fragment's view-model state and shows an
 * ErrorDialog in the fragment's child fragment manager when a Failed state carries an error. It
 * reads viewModel and errorStringsProvider from the fragment, so both must be injected before
 * Content is composed.
 */
package org.tordanor.tordanor.ui.screener.consultation.leaveInformation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import leaveinformation.ErrorDialog
import leaveinformation.LeaveInformationScreen
import resources.R

internal class StateContent(private val fragment: LeaveInformationFragment) {

    @Composable
    fun Content() {
        val state = fragment.viewModel.state.collectAsState().value
        // The screen gets true only in the Ready state; any other state passes false.
        LeaveInformationScreen(state is LeaveInformationState.Ready, fragment.viewModel::onContinue)
        if (state is LeaveInformationState.Failed) {
            // A Failed state with a null error shows the screen alone, with no dialog.
            state.error?.let { error ->
                // Shown once per error, not on each composition, and not over the dialog that a
                // recreated fragment gets back.
                LaunchedEffect(error) {
                    // The lookup tag is the class simple name, the same tag passed to showDialog
                    // below, so a new error arriving while a dialog is still shown is dropped
                    // rather than stacked.
                    if (fragment.childFragmentManager.findFragmentByTag(ErrorDialog::class.java.simpleName) != null) return@LaunchedEffect
                    ErrorDialog
                        .newInstance(
                            message = fragment.errorStringsProvider.getErrorMessage(error),
                            title = fragment.getString(R.string.error_dialog_title),
                            cancelable = true
                        )
                        .showDialog(fragment.childFragmentManager, ErrorDialog::class.java.simpleName)
                }
            }
        }
    }
}
