/*
 * Adapts the view model's continue action into a plain () -> Unit callback.
 */
package org.tordanor.tordanor.ui.redeem.code

internal class ContinueFunction(
        private val viewModel: RedeemCodeViewModel
) : () -> Unit {

    override fun invoke() = onContinueClicked()

    private fun onContinueClicked() {
        viewModel.onContinue()
    }
}
