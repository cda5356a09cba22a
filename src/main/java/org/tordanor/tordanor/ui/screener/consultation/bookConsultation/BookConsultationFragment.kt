/*
 * Shows a Compose screen for choosing a consultation appointment, driven by an injected view
 * model. createViewModel builds the Dagger component from three sources: the app component found
 * through EntryPointLookup, the consultation flow component of the nearest ComponentFragment
 * ancestor or the activity, and a module holding this fragment's lifecycle and the listener of the
 * nearest InteractionHost. Building the component also injects viewModel, which onCreateView then
 * reads, so the component must be built before the view is created.
 */
package org.tordanor.tordanor.ui.screener.consultation.bookConsultation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import base.ComponentFragment
import booking.BookConsultationComponent
import booking.BookConsultationModule
import booking.BookConsultationScreen
import booking.BookConsultationViewModel
import entrypoint.AppEntryPoint
import flow.ConsultationFlowComponent
import injection.EntryPointLookup
import interaction.InteractionHost
import javax.inject.Inject
import provider.ComponentProvider
import theme.AppTheme

/**
 * Allows to select one consultation appointment.
 */
class BookConsultationFragment : ComponentFragment<BookConsultationComponent>() {

    /**
     * Filled only by it.inject(this) in createViewModel; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: BookConsultationViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, so the content
            // is torn down with the fragment's view rather than when the view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme.Apply {
                    // collectAsState reads the flow's current value and recomposes on each new
                    // emission, so the screen renders the latest view model state.
                    val state = viewModel.state.collectAsState()
                    BookConsultationScreen(
                        state = state.value,
                        onChange = viewModel::onChange,
                        onRetry = viewModel::onRetry,
                        onSelect = viewModel::onSelect
                    )
                }
            }
        }
    }

    override fun createViewModel(): BookConsultationComponent {
        // The cast throws ClassCastException if the entry point found is not an AppEntryPoint.
        val appComponent = (EntryPointLookup.find(this) as AppEntryPoint).appComponent()
        // The built component injects this fragment before it is returned.
        return DaggerBookConsultationComponent.builder()
            .appComponent(appComponent)
            .consultationFlow(findFlowComponent(parentFragment))
            .module(
                BookConsultationModule(
                    lifecycle,
                    findInteractionHost().interactionListener
                )
            )
            .build().also { it.inject(this) }
    }

    // Looks up the flow component in the parent fragments first, then in the activity.
    private fun findFlowComponent(fragment: Fragment?): ConsultationFlowComponent {
        var current: Fragment? = fragment
        while (current != null) {
            // The search stops at the first ComponentFragment ancestor: if that ancestor's
            // component is not a ConsultationFlowComponent, the cast throws ClassCastException
            // instead of the search looking further up.
            if (current is ComponentFragment<*>) {
                return current.component as ConsultationFlowComponent
            }
            current = current.parentFragment
        }

        // requireActivity throws IllegalStateException if the fragment is not attached, so this
        // lookup only works once it is.
        val activity = requireActivity()
        if (activity is ComponentProvider) {
            return activity.component as ConsultationFlowComponent
        }

        throw IllegalStateException("No component ${ConsultationFlowComponent::class.simpleName} found in parent fragments or parent activity")
    }

    // Looks up the interaction host in the parent fragments first, then in the activity.
    private fun findInteractionHost(): InteractionHost {
        // Climbs until some ancestor implements InteractionHost; for example, with parent A (not a
        // host) whose parent B is a host, B is returned.
        var current: Fragment? = parentFragment
        while (current != null) {
            if (current is InteractionHost) {
                return current
            }
            current = current.parentFragment
        }

        val activity = requireActivity()
        if (activity is InteractionHost) {
            return activity
        }

        throw IllegalStateException("No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity")
    }
}
