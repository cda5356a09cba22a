/*
 * Adapts the view model's code confirmation into a plain (String) -> Unit callback.
 */
package org.tordanor.tordanor.ui.redeem.code

internal class ConfirmCodeFunction(
        private val viewModel: RedeemCodeViewModel
) : (String) -> Unit {

    override fun invoke(code: String) {
        viewModel.onCodeConfirm(code)
    }
}
