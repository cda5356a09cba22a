/*
 * Shows a Compose confirmation screen for one consultation time slot, which reaches the fragment
 * only through its arguments. Callers build those arguments with createArguments. createViewModel
 * reads the slot back under the same key and passes it, together with this fragment's lifecycle
 * and the nearest InteractionHost's listener, into ConsultationConfirmedModule. The flow component
 * comes from the nearest ComponentFragment ancestor or from the activity. Building the component
 * injects viewModel, whose time flow drives the screen.
 */
package org.tordanor.tordanor.ui.screener.consultation.consultationConfirmed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import base.ComponentFragment
import confirmation.ConsultationConfirmedComponent
import confirmation.ConsultationConfirmedModule
import confirmation.ConsultationConfirmedScreen
import confirmation.ConsultationConfirmedViewModel
import entrypoint.AppEntryPoint
import flow.ConsultationFlowComponent
import injection.EntryPointLookup
import interaction.InteractionHost
import java.time.LocalDateTime
import javax.inject.Inject
import provider.ComponentProvider
import theme.AppTheme

/**
 * Shows the confirmation for the selected consultation time slot.
 */
class ConsultationConfirmedFragment : ComponentFragment<ConsultationConfirmedComponent>() {

    /**
     * Set by it.inject(this) in createViewModel; the composition in onCreateView reads it, so
     * injection has to happen first.
     */
    @Inject
    lateinit var viewModel: ConsultationConfirmedViewModel

    companion object {

        /**
         * Builds the arguments holding the selected time slot.
         */
        fun createArguments(timeSlot: LocalDateTime): Bundle {
            // LocalDateTime is Serializable, so bundleOf stores it as a Serializable; this key
            // must match the one read in createViewModel.
            return bundleOf("consultation_time_slot" to timeSlot)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, so the content
            // follows the fragment's view rather than its attachment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme.Apply {
                    // Recomposes whenever the view model's time flow emits, so the shown slot
                    // comes from the view model and not from the argument directly.
                    val state = viewModel.time.collectAsState()
                    ConsultationConfirmedScreen(
                        timeSlot = state.value, onContinue = viewModel::onContinue
                    )
                }
            }
        }
    }

    override fun createViewModel(): ConsultationConfirmedComponent {
        val appComponent = (EntryPointLookup.find(this) as AppEntryPoint).appComponent()
        // Starts the flow lookup at parentFragment so that this fragment, itself a
        // ComponentFragment, is not matched.
        return DaggerConsultationConfirmedComponentFactory.builder()
            .appComponent(appComponent)
            .consultationFlow(findFlowComponent(parentFragment))
            .module(
                ConsultationConfirmedModule(
                    lifecycle,
                    requireArguments().getSerializable("consultation_time_slot")!! as LocalDateTime,
                    findInteractionHost().interactionListener
                )
            )
            .build()
            .also { it.inject(this) }
    }

    // Looks up the flow component in the parent fragments first, then in the activity.
    private fun findFlowComponent(fragment: Fragment?): ConsultationFlowComponent {
        var current: Fragment? = fragment
        while (current != null) {
            // Only the first ComponentFragment ancestor is checked; if it holds any other
            // component type, the cast throws ClassCastException.
            if (current is ComponentFragment<*>) {
                return current.component as ConsultationFlowComponent
            }
            current = current.parentFragment
        }

        // Reached only when no ancestor is a ComponentFragment; the activity must then implement
        // ComponentProvider, otherwise the exception below is thrown.
        val activity = requireActivity()
        if (activity is ComponentProvider) {
            return activity.component as ConsultationFlowComponent
        }

        throw IllegalStateException("No component ${ConsultationFlowComponent::class.simpleName} found in parent fragments or parent activity")
    }

    // Looks up the interaction host in the parent fragments first, then in the activity.
    private fun findInteractionHost(): InteractionHost {
        // Walks up until an ancestor implements InteractionHost, then falls back to the activity;
        // requireActivity throws IllegalStateException if the fragment is detached.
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
