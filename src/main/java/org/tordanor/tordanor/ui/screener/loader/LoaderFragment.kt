/*
 * Shows a Compose loading screen and passes one-off effects from its injected view model to a
 * StateCollector. createViewModel builds the Dagger component from two lookups. Dependencies come
 * from the component of the nearest BaseFragment ancestor, or else from the host activity's
 * component. The interaction comes from the nearest InteractionHost ancestor, or else from the
 * activity. The component then injects viewModel, so that call must happen before onViewCreated
 * starts collecting effects.
 */
package org.tordanor.tordanor.ui.screener.loader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import host.ComponentHost
import interaction.InteractionHost
import javax.inject.Inject
import kotlinx.coroutines.launch
import loader.LoaderComponent
import loader.LoaderContent
import loader.LoaderDependencies
import loader.LoaderModule
import loader.LoaderViewModel

internal class LoaderFragment : BaseFragment<LoaderComponent>() {

    /**
     * Set only by component.inject in createViewModel, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: LoaderViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Ties disposal of the composition to the destruction of the fragment's view lifecycle
        // rather than to the view being detached from its window.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent(LoaderContent.content)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ): Unit = super.onViewCreated(view, savedInstanceState).also {
        // The view lifecycle scope cancels collection when the view is destroyed, and the next
        // onViewCreated starts a new one.
        this@LoaderFragment.viewLifecycleOwner.lifecycleScope.launch {
            viewModel.effects.collect(StateCollector(fragment = this@LoaderFragment))
        }
    }

    override fun createViewModel(): LoaderComponent {
        val builder = DaggerLoaderComponent.builder()

        // Nearest parent fragment that holds a component, otherwise the host activity.
        val dependencies: LoaderDependencies = run {
            var parent: Fragment? = parentFragment
            while (parent != null) {
                // The first BaseFragment ancestor ends the search; if its component is not
                // LoaderDependencies, the cast throws ClassCastException.
                if (parent is BaseFragment<*>) {
                    return@run parent.component as LoaderDependencies
                }
                parent = parent.parentFragment
            }
            // requireActivity throws IllegalStateException if the fragment is not attached.
            val activity = requireActivity()
            if (activity !is ComponentHost) {
                throw IllegalStateException(
                    "No component ${LoaderDependencies::class.simpleName} found in parent fragments or parent activity"
                )
            }
            activity.hostComponent() as LoaderDependencies
        }

        // Nearest parent fragment implementing the interaction, otherwise the host activity.
        val interactionHost: InteractionHost? = run {
            var parent: Fragment? = parentFragment
            while (parent != null) {
                if (parent is InteractionHost) {
                    return@run parent
                }
                parent = parent.parentFragment
            }
            // The safe cast gives null when the activity is not an InteractionHost, which leads to
            // the exception below.
            requireActivity() as? InteractionHost
        }
        if (interactionHost == null) {
            throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )
        }

        return builder
            .loaderDependencies(dependencies)
            .loaderModule(LoaderModule(lifecycle, interactionHost.interaction))
            .build()
            .also { component ->
                component.inject(this@LoaderFragment)
            }
    }
}
