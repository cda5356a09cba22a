/*
 * Renders the redeem-code screen from the view model's uiState. A crossfade switches between
 * loading content and the result dialog: Error and Success show the dialog, and every other state
 * shows the loading view. An Error state also opens an ErrorDialogFragment through the child
 * fragment manager, keyed by the class's simple name.
 */
package org.tordanor.tordanor.ui.redeem.code

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import resources.R
import redeemcode.ErrorDialogFragment

internal class ContentLambda(
        private val fragment: RedeemCodeFragment
) {

    @Composable
    fun showContent() {
        val uiState by fragment.viewModel.uiState.collectAsState()

        // Any state other than Error or Success counts as still in progress and keeps the loading
        // side of the crossfade.
        val showButton = uiState is RedeemCodeState.Error || uiState is RedeemCodeState.Success

        Crossfade(
                targetState = showButton,
                modifier = Modifier
                        .background(color = MaterialTheme.colorScheme.background)
                        .clipToBounds(),
                label = "RedeemCrossfade"
        ) {
            // `it` is the crossfade's target value, so a fading-out side is still drawn with the
            // state it had when it was chosen.
            CrossfadeContent(uiState, fragment).showContent(it)
        }

        (uiState as? RedeemCodeState.Error)?.throwable?.let { throwable ->
            // Shown once per error, not on each composition, and not over the dialog that a
            // recreated fragment gets back from its fragment manager.
            LaunchedEffect(throwable) {
                if (fragment.childFragmentManager.findFragmentByTag(ErrorDialogFragment::class.java.simpleName) != null) return@LaunchedEffect
                val showAsDialog = true
                // Errors mentioning "400" get their own message instead of the generic one
                val message = if (throwable.message?.contains("400") == true) {
                    fragment.getString(R.string.redeem_code_invalid)
                } else {
                    // The provider's result is asserted non-null, so a null message throws here
                    // instead of showing an empty dialog.
                    fragment.errorStringsProvider.getMessage(throwable)!!
                }
                val buttonTitle = fragment.getString(R.string.ok)
                // The tag matches the lookup above, and that match is what keeps a second dialog
                // from opening.
                ErrorDialogFragment.newInstance(message, buttonTitle, showAsDialog).show(
                        fragment.childFragmentManager,
                        ErrorDialogFragment::class.java.simpleName
                )
            }
        }
    }
}
