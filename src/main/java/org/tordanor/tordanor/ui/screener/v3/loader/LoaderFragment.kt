/*
 * Sets up the loader screen's dependencies and shows its Compose content, reacting to view-model
 * errors with a retryable error display. createComponent walks up the parent fragments to find the
 * nearest BaseFragment whose component serves as the parent component, falling back to the
 * activity. It separately walks up to find the nearest InteractionHost, then builds the loader
 * component with this fragment's lifecycle and injects the view model. Once the view exists,
 * onViewCreated collects the view model's state for as long as the view lives.
 */
package org.tordanor.tordanor.ui.screener.v3.loader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import di.ComponentHost
import interactions.InteractionHost
import javax.inject.Inject
import kotlinx.coroutines.launch
import loaderscreen.ErrorState
import loaderscreen.LoaderComponent
import loaderscreen.LoaderContent
import loaderscreen.LoaderModule
import loaderscreen.LoaderViewModel
import loaderscreen.ParentComponent

class LoaderFragment : BaseFragment<LoaderComponent>() {

    @Inject
    lateinit var viewModel: LoaderViewModel

    override fun createComponent(): LoaderComponent {
        // The parent component comes from the nearest parent fragment holding a component, else from the activity
        var fragment = parentFragment
        // The walk stops at the first BaseFragment ancestor, so only the nearest one's component
        // is used, even if a higher ancestor also has one.
        while (fragment != null && fragment !is BaseFragment<*>) {
            fragment = fragment.parentFragment
        }
        val parentComponent = if (fragment != null) {
            (fragment as BaseFragment<*>).component as ParentComponent
        } else {
            val activity = requireActivity()
            // This throws only when no ancestor fragment is a BaseFragment and the activity is not
            // a ComponentHost.
            if (activity !is ComponentHost) {
                throw IllegalStateException(
                    "No component ${ParentComponent::class.simpleName} found in parent fragments or parent activity"
                )
            }
            activity.component as ParentComponent
        }
        val builder = DaggerLoaderComponent.builder()
            .parent(parentComponent)

        // The interaction host is the nearest parent fragment implementing it, else the activity
        var host = parentFragment
        while (host != null && host !is InteractionHost) {
            host = host.parentFragment
        }
        // If no ancestor implements InteractionHost, the loop leaves host null and the activity is
        // tried, so an activity that does not implement it throws here.
        val interactionHost = (host ?: requireActivity()) as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )

        // The inject call is the only place viewModel is assigned, so any read of the lateinit
        // field before createComponent runs throws UninitializedPropertyAccessException.
        return builder
            .module(
                LoaderModule(
                    lifecycle = lifecycle,
                    interaction = interactionHost.interaction
                )
            )
            .build().also { component ->
                component.inject(this)
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Ties disposal to the fragment's view lifecycle, so a view recreated after
            // onDestroyView gets a fresh composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LoaderContent()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Use viewLifecycleOwner for flow collection
        viewLifecycleOwner.lifecycleScope.launch {
            // Only ErrorState is handled, so other states pass through without effect here.
            // Collection is cancelled with the view lifecycle scope when the view is destroyed.
            viewModel.state.collect { state ->
                when (state) {
                    is ErrorState -> showError(state.message) {
                        // Runs when the user chooses retry on the shown error.
                        viewModel.retry()
                    }
                }
            }
        }
    }
}
