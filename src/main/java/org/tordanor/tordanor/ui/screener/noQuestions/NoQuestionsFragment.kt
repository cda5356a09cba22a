/*
 * Shows a Compose screen with a title, a message and an image, plus continue and try-again actions
 * bound to the view model. createViewModel builds the component from three sources: screener
 * dependencies from findDependencyProvider, the interaction of the nearest InteractionHost
 * ancestor or the activity, and the ClickSource stored in the fragment arguments. It then injects
 * viewModel. The fragment must be given arguments built by createArguments, or createViewModel
 * throws.
 */
package org.tordanor.tordanor.ui.screener.noQuestions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import base.BaseFragment
import di.findDependencyProvider
import f0.c0_2
import interaction.InteractionHost
import javax.inject.Inject
import noquestions.NoQuestionsComponent
import noquestions.NoQuestionsModule
import noquestions.NoQuestionsScreen
import noquestions.NoQuestionsViewModel
import resources.Drawables
import resources.Strings
import screener.ScreenerDependenciesProvider
import source.ClickSource
import theme.AppTheme

internal class NoQuestionsFragment : BaseFragment<NoQuestionsComponent>() {

    @Inject
    lateinit var viewModel: NoQuestionsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        setContent {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            AppTheme.Content {
                // viewModel::onContinue and viewModel::onTryAgain are bound references, so
                // viewModel is read when this composes and must already be injected.
                NoQuestionsScreen(
                    getString(Strings.noQuestionsTitle),
                    getString(Strings.noQuestionsMessage),
                    Drawables.noQuestionsImage,
                    viewModel::onContinue,
                    viewModel::onTryAgain,
                    c0_2.a(Modifier)
                )
            }
        }
    }

    override fun createViewModel(): NoQuestionsComponent {
        // Throws ClassCastException if the provider that is found is not a
        // ScreenerDependenciesProvider.
        val builder = DaggerNoQuestionsComponent.builder()
            .screenerDependencies((findDependencyProvider(this) as ScreenerDependenciesProvider).dependencies())

        // Nearest parent fragment implementing the interaction, otherwise the host activity.
        val interactionHost: InteractionHost? = run {
            var parent: Fragment? = parentFragment
            while (parent != null) {
                if (parent is InteractionHost) {
                    return@run parent
                }
                parent = parent.parentFragment
            }
            requireActivity() as? InteractionHost
        }
        if (interactionHost == null) {
            throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )
        }

        return builder
            .noQuestionsModule(
                NoQuestionsModule(
                    lifecycle,
                    interactionHost.interaction,
                    requireArguments().getParcelable<ClickSource>(EXTRA_SOURCE)!!
                )
            )
            .build()
            .also { component ->
                component.inject(this@NoQuestionsFragment)
            }
    }

    companion object {
        /**
         * Builds the Bundle that createViewModel reads, with clickSource stored under
         * EXTRA_SOURCE.
         */
        fun createArguments(
            clickSource: ClickSource
        ): Bundle = bundleOf(EXTRA_SOURCE to clickSource)
    }
}

/**
 * Private to this file, and the one key shared by createArguments and createViewModel.
 */
private const val EXTRA_SOURCE = "extra_source"
