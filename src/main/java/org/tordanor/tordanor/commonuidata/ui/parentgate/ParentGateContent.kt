/*
 * Renders the parent gate screen in Compose for a ParentGateFragment. It reads the title and hint
 * from the fragment's strings provider and forwards submit and cancel to the fragment's view
 * model; cancel also sends a back press to the host activity.
 */
package org.tordanor.tordanor.commonuidata.ui.parentgate

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import gate.ParentGateScreen
import modifier.screenModifier

internal class ParentGateContent(
    private val fragment: ParentGateFragment
) {

    @Composable
    operator fun invoke() {
        ParentGateScreen(
            gateTitle = fragment.stringsProvider.gateTitle(),
            inputHint = fragment.stringsProvider.gateHint(),
            onSubmit = ::submit,
            onCancel = ::close,
            modifier = screenModifier(Modifier)
        )
    }

    private fun submit(error: Boolean, inputValue: String) {
        fragment.viewModel.onSubmit(error, inputValue)
    }

    private fun close() {
        fragment.viewModel.onClose()
        fragment.activity?.onBackPressedDispatcher?.onBackPressed()
    }
}
