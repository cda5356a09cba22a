/*
 * Sets the hosting ComposeView's disposal strategy from within composition, then draws
 * LanguagesContent inside SupportTheme.Content.
 */
package org.tordanor.tordanor.ui.screener.v3.languages

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import support.SupportTheme

@Composable
internal fun LanguagesHost(
    view: ComposeView,
    fragment: LanguagesFragment
) {
    view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    SupportTheme.Content {
        LanguagesContent(fragment)
    }
}
