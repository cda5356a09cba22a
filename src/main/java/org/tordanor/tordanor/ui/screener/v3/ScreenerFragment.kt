/*
 * Runs a screener inside a nested navigation host, under shared controls: a progress bar plus back
 * and skip buttons. createViewModel builds the Dagger component from the fragment arguments and
 * the nearest InteractionHost's event sink. That same build injects the view model and the
 * navigation helpers. Once the view exists, the navigation delegate is tied to the child
 * NavController and given the screener graph. Per destination, the controls are shown or hidden
 * from the destination's arguments. While the view is alive, the view model's NavigationEvent and
 * ProgressEvent streams drive navigation and progress.
 */
package org.tordanor.tordanor.ui.screener.v3

import source.ClickSource
import screener.NavigationResolver
import screener.ProgressEvent
import screener.ScreenerComponent
import screener.ScreenerModule
import screener.ScreenerViewModel
import controls.ScreenerControl
import navigation.NavigationDelegate
import navigation.NavigationEvent
import injection.Injector
import touchutils.TouchTargetExpander
import viewutils.setVisibleAnimated
import touch.TouchTarget
import res.Ids
import res.NavGraphs
import databinding.ScreenerBinding
import fragmentbase.BaseFragment
import interaction.Interaction
import interaction.InteractionHost
import app.AppComponent
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import javax.inject.Inject
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

class ScreenerFragment :
    BaseFragment<ScreenerComponent>(),
    InteractionHost {

    @Inject
    lateinit var vm: ScreenerViewModel

    @Inject
    lateinit var navigationResolver: NavigationResolver

    @Inject
    lateinit var navigationDelegate: NavigationDelegate

    /**
     * Valid only between onCreateView and onDestroyView. Outside that window the !! throws.
     */
    private val binding
        get() = _binding!!
    private var _binding: ScreenerBinding? = null

    /**
     * Interaction events from the screens inside this fragment go to the view model.
     */
    override val eventSink: Interaction
        get() = vm

    override fun createViewModel(): ScreenerComponent {
        val builder = DaggerScreenerComponent.builder()
            .appComponent(Injector.get<AppComponent>(this).fork())

        // Walks up the parent fragments, nearest first, and uses the first one that is an
        // InteractionHost. The activity is used only when no parent qualifies, and the call fails
        // when neither does. Example: a parent fragment that is not a host, inside
        // ScreenerFlowActivity, resolves to the activity, whose sink is the activity itself.
        val interactionHost = generateSequence<Fragment>(parentFragment) { it.parentFragment }
            .firstNotNullOfOrNull { it as? InteractionHost }
            ?: requireActivity() as? InteractionHost
            ?: error("No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity")

        // Topics default to shown when the flag is missing. A missing source throws, so the
        // arguments should come from createArgs.
        val component = builder
            .module(
                ScreenerModule(
                    lifecycle,
                    interactionHost.eventSink,
                    requireArguments().getBoolean(EXTRA_SHOW_TOPICS, true),
                    requireArguments().getParcelable(EXTRA_SOURCE)!!
                )
            )
            .build()
        component.inject(this)
        return component
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = ScreenerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Releases the binding so the destroyed view hierarchy is not kept while the fragment
        // itself lives on.
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TouchTargetExpander.expand(binding.root, TouchTarget(binding.controls.root))
        // The cast fails unless the layout's screenerNavHost is a NavHostFragment.
        val navHostFragment = childFragmentManager.findFragmentById(Ids.screenerNavHost) as NavHostFragment
        val navController = navHostFragment.navController
        // The delegate receives a lambda returning the controller of this view, not the controller
        // object itself.
        navigationDelegate.attach { navController }

        // The graph is set on every view creation, recreation included, starting at the
        // destination the resolver picks.
        navigationDelegate.setGraph(
            NavGraphs.screener,
            navigationResolver.startDestination(),
        )
        // After recreation, the resolver's restored event is replayed on top of the freshly set
        // graph.
        if (savedInstanceState != null) {
            navigationDelegate.navigate(navigationResolver.restoredEvent())
        }
        binding.controls.controlsBackButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            // Back goes through the activity's back dispatcher, so any registered back callback
            // handles it just as it would a system back press.
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        binding.controls.controlsSkipButton.setOnClickListener {
            vm.skip()
        }

        // Subscribe to destination change to update the controls
        navController.addOnDestinationChangedListener { _, _, arguments ->
            val controls = arguments?.getParcelableArrayList<ScreenerControl>("progress_controls_visibility") ?: ScreenerControl.defaults()
            binding.controls.run {
                controlsProgress.setVisibleAnimated(controls.contains(ScreenerControl.PROGRESS_BAR))
                controlsBackButton.setVisibleAnimated(controls.contains(ScreenerControl.BACK))
                controlsSkipButton.setVisibleAnimated(controls.contains(ScreenerControl.SKIP))
                // The fade is shown and hidden together with the progress bar.
                fade.setVisibleAnimated(controls.contains(ScreenerControl.PROGRESS_BAR))

                // The bar is animated here only when it is visible and the destination declares
                // nav_progress. Otherwise it keeps its last value, which ProgressEvent can also
                // set.
                if (controls.contains(ScreenerControl.PROGRESS_BAR) && arguments != null && arguments.containsKey("nav_progress")) {
                    val progress = arguments.getFloat("nav_progress")
                    controlsProgress.animateProgress(progress)
                }
            }
        }

        // Both collectors read the same eventFlow, and each keeps only its own event type. Running
        // in the view lifecycle scope, they stop when the view is destroyed and start again with
        // the next view.
        viewLifecycleOwner.lifecycleScope.launch {
            vm.eventFlow
                .filterIsInstance<NavigationEvent>()
                .collect {
                    navigationDelegate.navigate(it)
                }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            vm.eventFlow
                .filterIsInstance<ProgressEvent>()
                .collect {
                    binding.controls.controlsProgress.animateProgress(it.progress())
                }
        }
    }

    companion object {
        private const val EXTRA_SHOW_TOPICS = "show_topics"
        private const val EXTRA_SOURCE = "extra_source"

        /**
         * Builds exactly the keys that createViewModel reads. showTopics defaults to true,
         * matching the default used on the reading side.
         */
        fun createArgs(
            clickSource: ClickSource,
            showTopics: Boolean = true
        ) = bundleOf(
            EXTRA_SOURCE to clickSource,
            EXTRA_SHOW_TOPICS to showTopics,
        )
    }
}
