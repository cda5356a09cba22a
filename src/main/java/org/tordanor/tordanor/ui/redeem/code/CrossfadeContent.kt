/*
 * Picks what the crossfade shows. The result dialog reads the prefilled code from the fragment
 * arguments, and the loading view comes with a continue button. Dismissing the dialog notifies the
 * view model and then navigates back.
 */
package org.tordanor.tordanor.ui.redeem.code

import androidx.compose.runtime.Composable
import loading.LoadingDialog
import redeemcode.ContinueButton
import redeemcode.RedeemCodeDialog

internal class CrossfadeContent(
        private val state: RedeemCodeState,
        private val fragment: RedeemCodeFragment
) {

    @Composable
    fun showContent(showButton: Boolean) {
        if (showButton) {
            // The "code" argument may be null; it is then shown as an empty string and confirming
            // is disabled.
            val code = fragment.requireArguments().getString("code")
            RedeemCodeDialog(
                    isSuccess = state is RedeemCodeState.Success,
                    code = code ?: "",
                    onDismiss = { dismissAfterRedeem(fragment) },
                    onConfirm = ConfirmCodeFunction(fragment.viewModel),
                    canConfirm = !fragment.requireArguments().getString("code").isNullOrEmpty()
            )
        } else {
            LoadingDialog { }
            ContinueButton(onContinue = ContinueFunction(fragment.viewModel))
        }
    }
}

/**
 * The view model is told first. If the fragment has no activity, the dismissal is recorded but no
 * back navigation happens.
 */
private fun dismissAfterRedeem(fragment: RedeemCodeFragment) {
    fragment.viewModel.onRedeemDismissed()
    fragment.activity?.onBackPressedDispatcher?.onBackPressed()
}
