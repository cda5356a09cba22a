/*
 * Wraps DiagnoseFragment's content in AppTheme and sets the hosting ComposeView to dispose its
 * composition when the view tree's lifecycle owner is destroyed, since DiagnoseFragment's
 * onCreateView does not set this itself.
 */
package org.tordanor.tordanor.ui.screener.diagnose

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import theme.AppTheme

internal class ComposeContent(private val view: ComposeView, private val fragment: DiagnoseFragment) {

    @Composable
    fun Content() {
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        AppTheme.Content {
            val content = DiagnoseContent(fragment)
            content.Content()
        }
    }
}
