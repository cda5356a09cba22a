/*
 * Runs a nested navigation flow under a shared bar of back, skip and not-interested controls, and
 * acts as the interaction host that child fragments such as CardsFragment reach when walking up
 * their parents. Its view model is built from the screener component and the listener of the next
 * interaction host above it, and is handed on to children through getInteractionWrapped.
 * Navigation requests arrive as ToDestination commands on screenerResults and are replayed on the
 * child NavController, while each destination's arguments decide which controls are shown.
 */
package org.tordanor.tordanor.ui.screener.consultation

import Qg.NavigationCommand
import Qg.defaultNavOptions
import Tl.applyInsetter
import Uf.Injection
import Xl.setVisible
import Yl.PaddingInsetsListener
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import dm.R
import dm.ScreenerDestination
import em.ConsultationFlowBinding
import javax.inject.Inject
import jg.BaseFragment
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import ll.ConsultationViewModel
import ll.ConsultationViewModelImpl
import ll.ConsultationViewModelParams
import oh.InteractionHost
import oh.InteractionListener
import ph.ScreenerEntryPoint
import vl.ControlType
import vl.withControlsVisibility

class ConsultationFlowFragment : BaseFragment<ConsultationViewModelImpl>(), InteractionHost {

    @Inject
    lateinit var viewModel: ConsultationViewModel

    private var _binding: ConsultationFlowBinding? = null

    /**
     * Throws NullPointerException if read before onCreateView has inflated the layout.
     */
    private val binding: ConsultationFlowBinding
        get() = _binding!!

    override fun createViewModel(): ConsultationViewModelImpl {
        val builder = ConsultationInjector.builder()
            .screenerComponent((Injection.entryPoint(this) as ScreenerEntryPoint).screenerComponent())

        // Nearest parent fragment acting as interaction host, otherwise the hosting activity.
        val interactionHost: InteractionHost = run {
            var parent = parentFragment
            while (parent != null) {
                if (parent is InteractionHost) return@run parent
                parent = parent.parentFragment
            }
            requireActivity() as? InteractionHost
        } ?: throw IllegalStateException(
            "No interaction " + InteractionHost::class.simpleName +
                " found in parent fragments or parent activity"
        )

        return builder
            .params(ConsultationViewModelParams(lifecycle, interactionHost.getInteractionWrapped()))
            .build()
            .apply { attach(this@ConsultationFlowFragment) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ConsultationFlowBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.root.applyInsetter(PaddingInsetsListener(binding.controls.root))

        val navController = findNavController()
        // The start destination gets its arguments from withControlsVisibility with the start
        // visibility, which updateControlsVisibility reads once the listener added below fires for
        // it.
        navController.setGraph(
            navController.navInflater.inflate(ScreenerDestination.FLOW_ROOT),
            withControlsVisibility(bundleOf(), ControlType.startVisibility())
        )

        // Scoped to the view lifecycle, so collection stops when the view is destroyed and starts
        // again in the next onViewCreated; commands other than ToDestination are dropped here.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.screenerResults
                .filterIsInstance<NavigationCommand.ToDestination>()
                .collect { onResult(it) }
        }

        binding.controls.controlsBackButton.setOnClickListener(this::onBackClicked)
        binding.controls.controlsSkipButton.setOnClickListener(this::onSkipClicked)
        binding.controls.controlsNotInterestedButton.setOnClickListener(this::onNotInterestedClicked)

        // Added after setGraph, and NavController calls a new listener at once for an existing
        // current destination, so the controls match the start destination without waiting for a
        // navigation.
        findNavController().addOnDestinationChangedListener(this::updateControlsVisibility)
    }

    /**
     * Children walking up to this host receive the view model as their listener, so their
     * interactions reach the same view model that drives this flow's navigation.
     */
    override fun getInteractionWrapped(): InteractionListener = viewModel

    private fun findNavController() =
        childFragmentManager.findFragmentById(R.id.nav_host_fragment_consultation)
            .run { this as NavHostFragment }
            .navController

    private fun onResult(result: NavigationCommand.ToDestination) = findNavController()
        .navigate(
            result.resId(),
            result.args(),
            result.options() ?: defaultNavOptions()
        )

    private fun onBackClicked(view: View) = view.run {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // Goes through the activity's OnBackPressedDispatcher, so enabled callbacks registered
        // there handle the press before the activity's default back behaviour.
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    private fun onSkipClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // Sends the current destination id, which is null when the controller has no current
        // destination; the not-interested button sends exactly the same call.
        viewModel.skipCurrent(findNavController().currentDestination?.id)
    }

    private fun onNotInterestedClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        viewModel.skipCurrent(findNavController().currentDestination?.id)
    }

    private fun updateControlsVisibility(
        @Suppress("UNUSED_PARAMETER") navController: NavController,
        @Suppress("UNUSED_PARAMETER") destination: NavDestination,
        arguments: Bundle?,
    ): Unit = binding.controls.run {
        // A null bundle or a missing key falls back to defaultVisibility, but an empty list does
        // not, so it hides all three buttons and the background.
        val flags = arguments
            ?.getParcelableArrayList<ControlType>("progress_controls_visibility")
            ?: ControlType.defaultVisibility()

        controlsBackButton.setVisible(ControlType.BACK in flags)
        controlsSkipButton.setVisible(ControlType.SKIP in flags)
        controlsNotInterestedButton.setVisible(ControlType.NOT_INTERESTED in flags)
        // The background shows whenever any button does; for example, flags holding only SKIP show
        // the skip button and the background and hide the other two.
        background.setVisible(
            flags.any { it in setOf(ControlType.BACK, ControlType.SKIP, ControlType.NOT_INTERESTED) }
        )
    }
}
