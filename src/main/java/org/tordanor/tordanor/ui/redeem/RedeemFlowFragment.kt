/*
 * Runs the redeem flow in a nested navigation host. The createArguments bundle feeds both the
 * dependency component (click source and child-creation flag) and the start destination of the
 * redeem_flow graph (redeem source and optional autofill code). The view model drives navigation:
 * its Navigate events are collected while the view exists and passed to the child NavController. A
 * shared back/skip bar is shown or hidden for each destination from a list in that destination's
 * arguments.
 */
package org.tordanor.tordanor.ui.redeem

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import basefragment.BaseFragment
import clicksource.ClickSource
import databinding.RedeemFlowBinding
import di.AppComponent
import injection.Injector
import interaction.Interaction
import interaction.InteractionHost
import javax.inject.Inject
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import navigation.NavigationEvents
import navigation.defaultNavOptions
import org.tordanor.tordanor.ui.redeemcode.RedeemCodeFragment
import progress.ProgressControl
import redeemflow.RedeemComponent
import redeemflow.RedeemParams
import redeemflow.RedeemSource
import redeemflow.RedeemViewModel
import resources.R
import touch.TouchTarget
import views.expandTouchTarget
import visibility.setVisible

class RedeemFlowFragment : BaseFragment<RedeemComponent>(), InteractionHost {

    @Inject
    lateinit var viewModel: RedeemViewModel

    /**
     * Child screens that look for an InteractionHost reach the view model through this.
     */
    override val eventHandler: Interaction
        get() = viewModel

    /**
     * Throws if read before onCreateView has set the backing field.
     */
    private val binding: RedeemFlowBinding
        get() = _binding!!

    private var _binding: RedeemFlowBinding? = null

    /**
     * clickSource is unwrapped with !!, so a bundle not built by createArguments throws here. The
     * handler given to RedeemParams belongs to the enclosing host, not to this fragment.
     */
    override fun createComponent(): RedeemComponent =
        RedeemComponents.builder()
            .appComponent((Injector.fromFragment(this) as AppComponent).subcomponent())
            .redeemParams(
                RedeemParams(
                    lifecycle,
                    findInteractionHost().eventHandler,
                    requireArguments().getParcelable<ClickSource>("clickSource")!!,
                    requireArguments().getBoolean("childCreationFlow")
                )
            )
            .build()
            .apply { inject(this@RedeemFlowFragment) }

    // Walks up the parent fragments, then falls back to the hosting activity
    private fun findInteractionHost(): InteractionHost {
        // The search starts at the parent and skips this fragment. This fragment is also an
        // InteractionHost, and its handler is the view model that this component is still
        // building.
        var fragment = parentFragment
        while (fragment != null) {
            if (fragment is InteractionHost) {
                return fragment
            }
            fragment = fragment.parentFragment
        }
        // Throws when neither an ancestor fragment nor the activity implements InteractionHost.
        return requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction " + InteractionHost::class.simpleName +
                        " found in parent fragments or parent activity"
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = RedeemFlowBinding.inflate(inflater, container, false)
        .also { _binding = it }
        .root

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.root.expandTouchTarget(TouchTarget(binding.controls.root))

        val controller = findNavController()
        // Setting the graph together with arguments passes the redeem source and autofill code to
        // the start destination, which RedeemCodeFragment.createArguments builds.
        val graph = controller.navInflater.inflate(R.navigation.redeem_flow)

        // This argument is required, and a missing value throws.
        val codeSource: RedeemSource = requireArguments().getParcelable("redeemSource")!!

        controller.setGraph(
            graph,
            RedeemCodeFragment.createArguments(
                codeSource,
                requireArguments().getString("autofillCode")
            )
        )

        // Handle navigation events emitted from the ViewModel
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is bound to the view lifecycle and stops when the view is destroyed. Only
            // Navigate events are taken from the shared flow. A null navOptions falls back to
            // defaultNavOptions().
            viewModel.eventFlow.filterIsInstance<NavigationEvents.Navigate>()
                .collect { event ->
                    findNavController().navigate(
                        event.destinationId,
                        event.args,
                        event.navOptions ?: defaultNavOptions()
                    )
                }
        }

        binding.controls.controlsBackButton.setOnClickListener(::onBackClicked)
        binding.controls.controlsSkipButton.setOnClickListener(::onSkipClicked)

        // Runs on every destination change, and once right away if a destination is already
        // current. For example, arguments whose list holds only BACK show the back button and hide
        // skip. Arguments without the list use ProgressControl.defaultVisibility().
        findNavController().addOnDestinationChangedListener { _, _, args ->
            @Suppress("DEPRECATION")
            val propertiesProgress = args?.getParcelableArrayList<ProgressControl>("progress_controls_visibility")
                ?: ProgressControl.defaultVisibility()

            with(binding.controls) {
                controlsBackButton.setVisible(ProgressControl.BACK in propertiesProgress)
                controlsSkipButton.setVisible(ProgressControl.SKIP in propertiesProgress)
            }
        }
    }

    /**
     * Throws if the nav_host_fragment slot is empty or holds anything other than a
     * NavHostFragment.
     */
    private fun findNavController(): NavController =
        childFragmentManager
            .findFragmentById(R.id.nav_host_fragment)
            .let { it as NavHostFragment }
            .navController

    private fun onBackClicked(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // Goes through the activity's back dispatcher, so registered back callbacks handle it just
        // as they would a system back press.
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    private fun onSkipClicked(view: View) {
        // Passes null when no destination is current, and leaves to the view model what skipping
        // means for that step.
        viewModel.onSkip(findNavController().currentDestination?.id)
    }

    companion object {
        /**
         * These keys must match those read in createComponent and onViewCreated. autofillCode may
         * be null.
         */
        fun createArguments(
            clickSource: ClickSource,
            redeemSource: RedeemSource,
            autofillCode: String?,
            childCreationFlow: Boolean
        ) = bundleOf(
            "clickSource" to clickSource,
            "redeemSource" to redeemSource,
            "autofillCode" to autofillCode,
            "childCreationFlow" to childCreationFlow
        )
    }
}
