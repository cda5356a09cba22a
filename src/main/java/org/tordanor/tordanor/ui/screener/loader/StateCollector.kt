/*
 * Receives each LoaderEffect from the loader's view model. For a LoaderErrorEffect it asks the
 * fragment to show the error, with a retry action that calls the view model's retry.
 */
package org.tordanor.tordanor.ui.screener.loader

import kotlinx.coroutines.flow.FlowCollector
import loader.LoaderEffect
import loader.LoaderErrorEffect

internal class StateCollector(private val fragment: org.tordanor.tordanor.ui.screener.loader.LoaderFragment) : FlowCollector<LoaderEffect> {
    override suspend fun emit(value: LoaderEffect): Unit = handleEffect(value)

    private suspend fun handleEffect(effect: LoaderEffect) {
        when (effect) {
            is LoaderErrorEffect -> fragment.showError(
                effect.error
            ) { retryLoad(loader = fragment) }
        }
    }

    /**
     * viewModel is read when retry is triggered, not when the error is shown.
     */
    private fun retryLoad(loader: org.tordanor.tordanor.ui.screener.loader.LoaderFragment) {
        loader.viewModel.retry()
    }
}
