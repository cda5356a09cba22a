/*
 * Maps DiagnoseFragment's view model onto the shared SelectionScreen with diagnose-specific string
 * and image resources, taking the items and the onContinue action from the view model.
 */
package org.tordanor.tordanor.ui.screener.diagnose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import f0.c0_2
import resources.R
import selection.SelectionScreen

internal class DiagnoseContent(private val fragment: DiagnoseFragment) {

    /**
     * Reads viewModel from the fragment during composition, so injection must already have run.
     */
    @Composable
    fun Content() = SelectionScreen(
        title = R.string.diagnose_title,
        image = R.drawable.diagnose_illustration,
        description = R.string.diagnose_description,
        actionText = R.string.diagnose_action,
        action = fragment.viewModel::onContinue,
        items = fragment.viewModel.items,
        modifier = c0_2.a(Modifier)
    )
}
