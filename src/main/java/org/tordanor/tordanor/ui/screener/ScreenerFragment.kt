/*
 * Hosts a step-by-step screener flow in a child navigation host, with a shared control bar of
 * back, skip, not-interested, progress and fade views below it. createComponent builds the
 * dependency graph from the parent component and the nearest interaction host, then injects the
 * view model, resolver and navigation delegate. onViewCreated connects the delegate to the child
 * NavController and starts the graph. Each destination's arguments then set which controls show,
 * and view model events drive navigation restores and progress. onDestroyView removes the
 * destination listener before dropping the binding.
 */
package org.tordanor.tordanor.ui.screener

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import javax.inject.Inject
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import navigation.NavigationDelegate
import navigation.StateChange
import insets.ViewInsetsHelper
import visibility.setVisibleAnimated
import insetlisteners.PaddingInsetsListener
import resources.R
import databinding.ScreenerBinding
import screenerlogic.LanguagesComponent
import screenerlogic.NavigationResolver
import screenerlogic.ProgressChange
import screenerlogic.ScreenerArgs
import screenerlogic.ScreenerViewModel
import base.BaseFragment
import interaction.InteractionHost
import interaction.InteractionListener
import di.ParentComponent
import componentlookup.ComponentLocator
import controls.ControlType
import clicksource.ClickSource

class ScreenerFragment : BaseFragment<LanguagesComponent>(), InteractionHost {

    @Inject
    lateinit var vm: ScreenerViewModel

    @Inject lateinit var navigationResolver: NavigationResolver
    @Inject lateinit var navigationDelegate: NavigationDelegate

    private var _binding: ScreenerBinding? = null
    // Removed in onDestroyView, as the child nav controller outlives the view.
    private var destinationListener: NavController.OnDestinationChangedListener? = null

    /**
     * Throws outside the span from onCreateView to onDestroyView, since _binding is null there.
     */
    private val viewBinding: ScreenerBinding
        get() = _binding!!

    /**
     * Child screens that look up an InteractionHost through this fragment receive the view model
     * as their listener.
     */
    override val interactionListener: InteractionListener
        get() = vm

    /**
     * The host search walks the parentFragment chain and takes the first InteractionHost. If none
     * is found it falls back to the activity, and otherwise fails with an error.
     */
    override fun createComponent(): LanguagesComponent {
        val builder = ScreenerComponent.builder()
            .parent(ComponentLocator.findComponent<ParentComponent>(this).component())
        // Nearest parent fragment acting as interaction host, otherwise the activity
        val host = generateSequence(parentFragment) { it.parentFragment }
            .firstNotNullOfOrNull { it as? InteractionHost }
            ?: requireActivity() as? InteractionHost
            ?: error("No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity")
        // "extra_source" must be present or the !! throws. A missing "show_topics" counts as true.
        // createArgs writes both keys.
        val args = ScreenerArgs(
            lifecycle,
            host.interactionListener,
            requireArguments().getBoolean("show_topics", true),
            requireArguments().getParcelable<ClickSource>("extra_source")!!
        )
        // inject(this) fills the @Inject fields here, so they are ready before onViewCreated uses
        // them.
        return builder
            .args(args)
            .build()
            .also { it.inject(this) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ScreenerBinding.inflate(inflater, container, false)
        return viewBinding.root
    }

    override fun onDestroyView() {
        destinationListener?.let {
            (childFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.removeOnDestinationChangedListener(it)
        }
        // Cleared after the listener is removed, so a later destination change cannot reach the
        // nulled binding through it.
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewInsetsHelper.applyInsets(
            viewBinding.root,
            PaddingInsetsListener(viewBinding.controls.root)
        )

        val fragment = childFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = fragment.navController

        // The delegate gets a lambda rather than the controller itself and reads the controller
        // through it when needed.
        navigationDelegate.attach { navController }
        // The graph and start destination are set on every creation. Saved state is applied only
        // afterwards and only on recreation.
        navigationDelegate.go(R.navigation.nav_screener, navigationResolver.destination())
        if (savedInstanceState != null) {
            navigationDelegate.restore(navigationResolver.savedState())
        }

        viewBinding.controls.controlsBackButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        // The skip and not-interested handlers both pass the current destination to the view
        // model's onAction.
        viewBinding.controls.controlsSkipButton.setOnClickListener {
            vm.onAction(navigationDelegate.current())
        }

        viewBinding.controls.controlsNotInterestedButton.setOnClickListener {
            vm.onAction(navigationDelegate.current())
        }

        // For example, a destination whose list holds BACK and PROGRESS_BAR, with nav_progress
        // 0.5, shows back, the progress bar and the fade, hides skip and not-interested, and sets
        // progress to 0.5. Without arguments, ControlType.defaults() decides.
        navController.addOnDestinationChangedListener(NavController.OnDestinationChangedListener { _, _, args ->
            val allowed = args?.getParcelableArrayList<ControlType?>("progress_controls_visibility")
                ?: ControlType.defaults()
            viewBinding.controls.controlsProgress.setVisibleAnimated(allowed.contains(ControlType.PROGRESS_BAR))
            viewBinding.controls.controlsBackButton.setVisibleAnimated(allowed.contains(ControlType.BACK))
            viewBinding.controls.controlsSkipButton.setVisibleAnimated(allowed.contains(ControlType.SKIP))
            viewBinding.controls.controlsNotInterestedButton.setVisibleAnimated(allowed.contains(ControlType.NOT_INTERESTED))
            viewBinding.controls.fade.setVisibleAnimated(allowed.contains(ControlType.PROGRESS_BAR))
            if (allowed.contains(ControlType.PROGRESS_BAR) && args?.containsKey("nav_progress") == true)
                viewBinding.controls.controlsProgress.setProgress(args.getFloat("nav_progress"))
        }.also { destinationListener = it })

        // Each collector runs in the view lifecycle scope, so it stops when the view is destroyed
        // and does not touch a null binding.
        viewLifecycleOwner.lifecycleScope.launch {
            vm.events().filterIsInstance<StateChange>().collect { change ->
                navigationDelegate.restore(change)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            vm.events().filterIsInstance<ProgressChange>().collect { change ->
                viewBinding.controls.controlsProgress.setProgress(change.progress())
            }
        }
    }

    /**
     * These keys must match the ones read in createComponent.
     */
    companion object {
        /* Bundle args */

        fun createArgs(clickSource: ClickSource, showTopics: Boolean = true): Bundle = bundleOf(
            "extra_source" to clickSource,
            "show_topics" to showTopics
        )
    }
}
