/*
 * Shows a yes/no evaluation question built in Compose and builds its presenter from a generated
 * Dagger component. createArguments stores a ClickSource under "extra_source", and createPresenter
 * reads it back, so the fragment must be created with those arguments. createPresenter walks up
 * the parent fragments to the activity to find the interaction listener. It packs the listener,
 * the fragment lifecycle and the source into the presenter args, then injects viewModel.
 * onCreateView reads viewModel while composing, so the injection in createPresenter must have run
 * before the content composes.
 */
package org.tordanor.tordanor.ui.screener.evaluationQuestion

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.R
import dependencies.AppDependenciesProvider
import di.getAndroidManager
import evaluation.EvaluationAnswer
import evaluation.EvaluationQuestionPresenter
import evaluation.EvaluationQuestionPresenterArgs
import evaluation.EvaluationQuestionViewModel
import fragments.BaseFragment
import interaction.InteractionHost
import javax.inject.Inject
import question.QuestionButton
import question.QuestionScreen
import source.ClickSource
import theme.AppTheme

class EvaluationQuestionFragment : BaseFragment<EvaluationQuestionPresenter>() {

    //region Constants & Properties

    @Inject
    lateinit var viewModel: EvaluationQuestionViewModel


    //endregion


    companion object {
        /**
         * The key must match the one createPresenter reads; the stored value must be Parcelable,
         * because createPresenter reads it through getParcelable and casts it to ClickSource.
         */
        fun createArguments(clickSource: ClickSource): Bundle = bundleOf(
            "extra_source" to clickSource
        )
    }

    //region Life Cycle Methods

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the view tree's lifecycle owner, which for a
            // fragment is its view lifecycle, so the composition outlives a detach but not the
            // view's destruction.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    val onNo = EvaluationAnswer.NO
                    val onYes = EvaluationAnswer.YES
                    // The two buttons, in order No then Yes, each carry the underlying value of
                    // their EvaluationAnswer; the skip action goes to onSkip and button clicks go
                    // to onContinue.
                    QuestionScreen(
                        headerItem = stringResource(R.string.screener_evaluation_question_title),
                        bodyItem = R.drawable.ic_screener_evaluation_question,
                        buttons = listOf(
                            QuestionButton(stringResource(R.string.screener_answer_no), onNo.value),
                            QuestionButton(stringResource(R.string.screener_answer_yes), onYes.value),
                        ),
                        dismissLabel = stringResource(R.string.screener_skip),
                        onDismissClick = viewModel::onSkip,
                        onButtonClick = viewModel::onContinue,
                        modifier = Modifier.navigationBarsPadding(),
                    )
                }
            }
        }
    }

    override fun createPresenter(): EvaluationQuestionPresenter {
        val builder = DaggerEvaluationQuestionPresenter.builder()
            .appDependencies((getAndroidManager() as AppDependenciesProvider).appDependencies())
        val screenLifecycle = lifecycle

        // Nearest parent fragment that hosts interactions, else the activity
        var hostFragment: Fragment? = parentFragment
        // Stops at the first ancestor that implements InteractionHost; hostFragment ends up null
        // when no ancestor does, for example when the fragment sits directly in the activity.
        while (hostFragment != null && hostFragment !is InteractionHost) {
            hostFragment = hostFragment.parentFragment
        }
        // Fallback order is the nearest hosting fragment, then the activity, then an exception, so
        // a hosting parent fragment always wins over the activity.
        val host = hostFragment as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )
        val listener = host.interactionListener
        // Throws NullPointerException when the arguments lack "extra_source" and
        // ClassCastException when the stored value is not a ClickSource.
        val source = requireArguments().getParcelable<Parcelable>("extra_source")!! as ClickSource

        // The inject call is what fills the lateinit viewModel, so it has to run before any code
        // reads viewModel.
        return builder
            .evaluationQuestionPresenterArgs(EvaluationQuestionPresenterArgs(screenLifecycle, listener, source))
            .build()
            .apply { inject(this@EvaluationQuestionFragment) }
    }

    //endregion


}
