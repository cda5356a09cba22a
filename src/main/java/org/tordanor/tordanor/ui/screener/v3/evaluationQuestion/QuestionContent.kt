/*
 * Lays out the evaluation question as a SelectionQuestion with a title, an icon, No and Yes
 * options and a next button, sending skip and continue to the fragment's viewModel.
 */
package org.tordanor.tordanor.ui.screener.v3.evaluationQuestion

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import evaluation.EvaluationAnswer
import questions.SelectionOption
import questions.SelectionQuestion
import resources.R

@Composable
internal fun QuestionContent(fragment: EvaluationQuestionFragment) {
    // No comes first, then Yes. Each label is paired with its EvaluationAnswer id.
    val selectionOptions = listOf(
        SelectionOption(stringResource(id = R.string.evaluation_question_button_no), EvaluationAnswer.NO.id),
        SelectionOption(stringResource(id = R.string.evaluation_question_button_yes), EvaluationAnswer.YES.id)
    )
    // The bound references read fragment.viewModel at composition, so injection must have happened
    // by then.
    SelectionQuestion(
        stringResource(id = R.string.evaluation_question_title),
        R.drawable.ic_evaluation_question,
        selectionOptions,
        stringResource(id = R.string.evaluation_next_button),
        fragment.viewModel::onSkip,
        fragment.viewModel::onContinue,
        Modifier.fillMaxSize()
    )
}
