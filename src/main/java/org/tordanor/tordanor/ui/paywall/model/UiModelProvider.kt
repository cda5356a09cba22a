/*
 * Describes a component that supplies paywall UI models through a flow, can be asked to refresh
 * them, and takes part in state save and restore.
 */
package org.tordanor.tordanor.ui.paywall.model

import android.os.Bundle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import paywall.StatefulComponent

interface UiModelProvider : StatefulComponent {

    val uiModelFlow: Flow<PaywallUiModel>

    fun refreshUi()

    /**
     * Emits true once after suspending for delay milliseconds, 300 by default, and then completes.
     */
    fun minDelayFlow(delay: Long = 300): Flow<Boolean> {
        return flow {
            kotlinx.coroutines.delay(delay)
            emit(true)
        }
    }

    override fun onRestoreState(bundle: Bundle?) {
        super.onRestoreState(bundle)
    }

    override fun onSaveState(bundle: Bundle) {
        super.onSaveState(bundle)
    }
}
