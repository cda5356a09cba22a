/*
 * Shows the topics list as a Compose screen inside a dialog scaffold, backed by an injected view
 * model. Injection builds the view model's module from three things: this fragment's lifecycle,
 * the interaction of the nearest InteractionHost, and the click source stored by newArguments. The
 * composed list reads the view model's topics and sends topic and continue clicks back to it.
 */
package org.tordanor.tordanor.ui.topics

import analytics.ClickSource
import topics.TopicsList
import topics.TopicsModule
import topics.TopicsViewModel
import androidx.compose.foundation.layout.fillMaxSize
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import base.BaseFragment2
import designsystem.DialogScaffold
import interaction.InteractionHost
import di.AppComponent
import injection.Injector
import javax.inject.Inject

class TopicsFragment : BaseFragment2() {
    @Inject
    lateinit var vm: TopicsViewModel

    override fun injectDependencies() {
        DaggerTopicsComponent.builder()
            .appComponent((Injector.get(this) as AppComponent).component())
            .module(
                TopicsModule(
                    lifecycle = lifecycle,
                    interaction = findInteractionHost<InteractionHost>().interaction(),
                    clickSource = requireArguments().getParcelable(EXTRA_SOURCE)!!,
                )
            )
            .build()
            .inject(this)
    }

    // Looks up the interaction in the parent fragments first, then in the hosting activity.
    private inline fun <reified T : Any> findInteractionHost(): T {
        // The nearest ancestor fragment that implements T wins; the activity is only a fallback.
        var fragment = parentFragment
        while (fragment != null) {
            if (fragment is T) return fragment
            fragment = fragment.parentFragment
        }
        return requireActivity() as? T
            ?: throw IllegalStateException(
                "No interaction ${T::class.simpleName} found in parent fragments or parent activity"
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Ties disposal of the composition to the view tree's lifecycle, so it is released when
        // the fragment's view is destroyed rather than when the ComposeView is detached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            DialogScaffold.Content {
                // The list starts empty until vm.topics first emits, then recomposes with each new
                // value.
                TopicsList(
                    topics = vm.topics.collectAsState(emptyList()).value,
                    onTopicClick = vm::onTopicClick,
                    onContinueClick = vm::onContinueClick,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }

    companion object {
        private const val EXTRA_SOURCE = "extra_source"

        fun newArguments(
            clickSource: ClickSource,
        ) = bundleOf(
            EXTRA_SOURCE to clickSource,
        )
    }
}
