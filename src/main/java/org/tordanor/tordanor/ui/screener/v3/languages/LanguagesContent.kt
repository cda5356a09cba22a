/*
 * Shows the language picker through LanguagesQuestion, fed by the fragment viewModel's languages
 * and continue handler.
 */
package org.tordanor.tordanor.ui.screener.v3.languages

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import images.R as ImagesR
import languagepicker.LanguagesQuestion
import resources.R

@Composable
internal fun LanguagesContent(fragment: LanguagesFragment) {
    // This reads fragment.viewModel at once, so it throws if injection has not run yet.
    val continueHandler = fragment.viewModel::onContinue
    LanguagesQuestion(
        R.string.languages_title,
        ImagesR.drawable.ic_screener_languages,
        R.string.evaluation_next_button,
        R.string.languages_hint,
        fragment.viewModel.languages,
        continueHandler,
        Modifier.fillMaxSize(),
        R.string.languages_subtitle
    )
}
