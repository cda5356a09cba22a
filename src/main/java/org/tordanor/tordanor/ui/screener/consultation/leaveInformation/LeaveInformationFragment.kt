/*
 * Hosts the leave-information step of the consultation flow as a Compose screen. createViewModel
 * builds a LeaveInformationComponent from three sources: app-level consultation dependencies, the
 * nearest ConsultationFlowComponent found up the fragment chain or on the activity, and a params
 * module. It then injects viewModel and errorStringsProvider into this fragment. onCreateView
 * hands the fragment to StateContent, which reads those injected fields, and positive clicks
 * reported through DialogListener go to the view model. The time slot must be placed in the
 * arguments with createArguments before the fragment is added.
 */
package org.tordanor.tordanor.ui.screener.consultation.leaveInformation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import application.getAppComponent
import base.BaseViewModelFragment
import consultationdi.ConsultationComponentProvider
import di.ComponentProvider
import dialogs.DialogListener
import errors.ErrorStringsProvider
import interaction.InteractionHost
import java.time.LocalDateTime
import javax.inject.Inject
import leaveinformation.LeaveInformationComponent
import leaveinformation.LeaveInformationViewModelParams
import org.tordanor.tordanor.ui.screener.consultation.ConsultationFlowComponent
import theme.AppTheme

class LeaveInformationFragment :
    BaseViewModelFragment<LeaveInformationComponent>(),
    DialogListener {

    /**
     * Fails fast instead of returning a partial component. A ClassCastException comes from an app
     * component that is not a ConsultationComponentProvider, or a found component that is not a
     * ConsultationFlowComponent. An IllegalStateException comes when neither parents nor the
     * activity supply a component or an InteractionHost.
     */
    override fun createViewModel(): LeaveInformationComponent {
        val builder = LeaveInformationViewModelFactory.create()
            .dependencies((getAppComponent(this) as ConsultationComponentProvider).consultationDependencies())

        // Nearest parent fragment holding a component, otherwise the activity
        var componentParent: Fragment? = parentFragment
        // Only the first BaseViewModelFragment ancestor is tried; if its component has another
        // type, the cast below throws rather than searching further up.
        while (componentParent != null && componentParent !is BaseViewModelFragment<*>) {
            componentParent = componentParent.parentFragment
        }
        val consultationFlowComponent = if (componentParent is BaseViewModelFragment<*>) {
            componentParent.getComponent() as ConsultationFlowComponent
        } else {
            val activity = requireActivity()
            if (activity !is ComponentProvider) {
                throw IllegalStateException(
                    "No component ${ConsultationFlowComponent::class.simpleName} found in parent fragments or parent activity"
                )
            }
            activity.getComponent() as ConsultationFlowComponent
        }
        val flowBuilder = builder.consultationFlowComponent(consultationFlowComponent)

        // Nearest parent fragment acting as interaction host, otherwise the activity
        var interactionParent: Fragment? = parentFragment
        while (interactionParent != null && interactionParent !is InteractionHost) {
            interactionParent = interactionParent.parentFragment
        }
        // interactionParent is null only when the loop ran past the top of the chain, so the
        // activity is then the last candidate, and the as? cast turns a non-host activity into the
        // exception below.
        val interactionHost = (interactionParent ?: requireActivity()) as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )

        // The time slot argument is required, since a missing key makes the !! throw a
        // NullPointerException. Until inject runs here, reading viewModel or errorStringsProvider
        // throws UninitializedPropertyAccessException.
        return flowBuilder
            .module(
                LeaveInformationViewModelParams(
                    lifecycle = lifecycle,
                    interactionListener = interactionHost.provideInteractionListener(),
                    timeSlot = requireArguments().getSerializable(EXTRA_CONSULTATION_TIME)!! as LocalDateTime
                )
            )
            .build()
            .also { it.inject(this) }
    }

    @Inject
    lateinit var viewModel: LeaveInformationViewModel

    @Inject
    lateinit var errorStringsProvider: ErrorStringsProvider

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = ComposeView(requireContext()).apply {
        // Ties disposal to the view tree's lifecycle owner being destroyed, so the composition
        // follows the fragment's view rather than window attachment.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            AppTheme.Content {
                val content = StateContent(this@LeaveInformationFragment)
                content.Content()
            }
        }
    }

    /**
     * Every positive click is forwarded whatever its dialogId, while negative clicks are ignored.
     */
    override fun onDialogPositiveClick(dialogId: Int) = viewModel.onDialogConfirmed()

    override fun onDialogNegativeClick(dialogId: Int) {}

    companion object {

        private const val EXTRA_CONSULTATION_TIME = "consultation_time_slot"

        /**
         * Stores the LocalDateTime as a Serializable under the same key that createViewModel reads
         * back with getSerializable.
         */
        fun createArguments(timeSlot: LocalDateTime) = bundleOf(EXTRA_CONSULTATION_TIME to timeSlot)
    }
}
