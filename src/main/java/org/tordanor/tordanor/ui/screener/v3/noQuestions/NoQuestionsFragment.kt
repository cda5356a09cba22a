/*
 * Wires up the screen shown when there are no questions, building its component from a network
 * component, an interaction host and a click source read from the fragment arguments. The network
 * component comes from Injector.provider for this fragment. The interaction host is the nearest
 * ancestor fragment implementing it, else the activity. The screen's continue and try-again
 * actions are forwarded to the injected view model. Callers must build the fragment arguments with
 * createArguments, because createComponent reads the source back under the same key.
 */
package org.tordanor.tordanor.ui.screener.v3.noQuestions

import androidx.compose.foundation.layout.fillMaxSize
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import base.BaseFragment
import injection.Injector
import interactions.InteractionHost
import javax.inject.Inject
import networking.NetworkComponentProvider
import noquestionsscreen.NoQuestionsComponent
import noquestionsscreen.NoQuestionsModule
import noquestionsscreen.NoQuestionsScreen
import noquestionsscreen.NoQuestionsViewModel
import resources.R
import source.ClickSource
import theme.AppTheme

class NoQuestionsFragment : BaseFragment<NoQuestionsComponent>() {

    @Inject
    lateinit var viewModel: NoQuestionsViewModel

    override fun createComponent(): NoQuestionsComponent {
        // The provider must be a NetworkComponentProvider, or the cast throws ClassCastException.
        val builder = DaggerNoQuestionsComponent.builder()
            .network((Injector.provider(this) as NetworkComponentProvider).network)

        // The interaction host is the nearest parent fragment implementing it, else the activity
        var host = parentFragment
        while (host != null && host !is InteractionHost) {
            host = host.parentFragment
        }
        val interactionHost = (host ?: requireActivity()) as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )

        // requireArguments throws if the fragment has no arguments, and the !! throws if
        // EXTRA_SOURCE is missing, so component creation fails without a source.
        return builder
            .module(
                NoQuestionsModule(
                lifecycle = lifecycle,
                interaction = interactionHost.interaction,
                source = requireArguments().getParcelable(EXTRA_SOURCE)!!
            )
        ).build().also { component ->
            component.inject(this)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            AppTheme.Provide {
                // Strings are resolved through the fragment at composition time, and both
                // callbacks are bound to the injected viewModel instance.
                NoQuestionsScreen(
                    title = getString(R.string.v3_no_questions_title),
                    message = getString(R.string.v3_no_questions_message),
                    icon = R.drawable.ic_no_questions,
                    onContinue = viewModel::onContinue,
                    onTryAgain = viewModel::onTryAgain,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        return composeView
    }

    companion object {
        /**
         * This key is shared by createArguments, which writes it, and createComponent, which reads
         * it.
         */
        private const val EXTRA_SOURCE = "extra_source"

        /**
         * For example, createArguments(source) yields a Bundle mapping "extra_source" to source,
         * which createComponent later passes to NoQuestionsModule.
         */
        fun createArguments(
            clickSource: ClickSource
        ) = bundleOf(
            EXTRA_SOURCE to clickSource
        )
    }
}
