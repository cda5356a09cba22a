/*
 * Builds the evaluation question screen's dependency graph and shows its Compose UI.
 * createPresenter assembles a Dagger component from the network component, the fragment lifecycle,
 * the nearest Interaction host and the ClickSource stored in the arguments, and injects viewModel
 * while building it. onCreateView returns a ComposeView that draws QuestionContent in
 * BluBlibTheme, and that content reads viewModel from this fragment.
 */
package org.tordanor.tordanor.ui.screener.v3.evaluationQuestion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import base.BaseFragment
import di.NetworkComponentProvider
import evaluation.EvaluationQuestionComponent
import evaluation.EvaluationQuestionModule
import evaluation.EvaluationQuestionViewModel
import injection.Injector
import interaction.Interaction
import interaction.InteractionHost
import javax.inject.Inject
import source.ClickSource
import theme.BluBlibTheme

class EvaluationQuestionFragment :
    BaseFragment<EvaluationQuestionComponent>() {

    /**
     * Set only by the inject call in createPresenter; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: EvaluationQuestionViewModel
    override fun createPresenter(): EvaluationQuestionComponent {
        // Throws if the arguments are absent, lack "extra_source" (the !!), or the component
        // provider is not a NetworkComponentProvider.
        return DaggerEvaluationQuestionComponent.factory()
            .networkComponent((Injector.componentProvider(this) as NetworkComponentProvider).networkComponent())
            .evaluationQuestionModule(
                EvaluationQuestionModule(
                    lifecycle,
                    requireInteraction(),
                    requireArguments().getParcelable<ClickSource>("extra_source")!!
                )
            )
            .build().also { it.inject(this) }
    }

    // Looks through the parent fragments first, then the activity, for the interaction host.
    private fun requireInteraction(): Interaction {
        var parent: Fragment? = parentFragment
        // The nearest host wins. If the parent is a plain fragment inside a host fragment, the
        // loop passes the parent and stops at the host.
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        // If the loop ran out at null, the safe cast yields null and the activity is tried.
        val host = parent as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction " + InteractionHost::class.simpleName +
                    " found in parent fragments or parent activity"
            )
        return host.interaction()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle owner is destroyed, rather
            // than when the view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                BluBlibTheme {
                    QuestionContent(this@EvaluationQuestionFragment)
                }
            }
        }
    }


    companion object Factory {
        /**
         * The key must match the one createPresenter reads.
         */
        fun createArgs(clickSource: ClickSource) = bundleOf(
            "extra_source" to clickSource
        )
    }
}
