/*
 * Shows a screener loading screen as Compose content hosted in a fragment. buildComponent searches
 * up the parent fragments for a dependency source and an interaction host, falling back to the
 * activity for each. It then builds the component with the loading type taken from the arguments
 * and injects vm and errorStringsProvider. onCreateView picks the content to draw from the vm's
 * loading type flow, and onStart collects the vm's error events to show an error with a retry
 * action. The arguments must come from createArguments, because buildComponent requires the
 * loading type.
 */
package org.tordanor.tordanor.ui.screener.v3.screenerLoader

import screener.CrunchingReportScreen
import screener.LoadingFailed
import screener.RedeemSource
import screener.ReportMessage
import screener.ScreenerComponent
import screener.ScreenerDependencies
import screener.ScreenerLoadingModule
import screener.ScreenerLoadingType
import injection.Injector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import strings.ScreenerStrings
import di.ComponentHolder
import base.BaseFragment
import design.DialogScaffold
import interaction.InteractionHost
import network.NetworkComponentProvider
import errors.ErrorStringsProvider
import javax.inject.Inject

class ScreenerLoadingFragment : BaseFragment<ScreenerComponent>() {

    companion object {
        private const val EXTRA_LOADING_TYPE = "screener_loading_type"
        private const val EXTRA_BACK_ENABLED = "extra_back_enabled"

        /**
         * Puts the type and the back flag in one bundle. enableBack defaults to false, and that is
         * also what getBoolean returns if the key is missing.
         */
        fun createArguments(
            loadingType: ScreenerLoadingType,
            enableBack: Boolean = false
        ): Bundle {
            return bundleOf(
                EXTRA_LOADING_TYPE to loadingType,
                EXTRA_BACK_ENABLED to enableBack
            )
        }
    }

    @Inject
    lateinit var vm: ScreenerLoadingViewModel

    @Inject
    lateinit var errorStringsProvider: ErrorStringsProvider

    override fun buildComponent(): ScreenerComponent {
        // Dependencies come from the closest parent BaseFragment, otherwise from the activity
        var parent: Fragment? = parentFragment
        // Stops at the nearest BaseFragment ancestor, or at null. For child, then plain Fragment,
        // then BaseFragment, it picks the BaseFragment two levels up and skips the plain one.
        while (parent != null && parent !is BaseFragment<*>) {
            parent = parent.parentFragment
        }
        val dependencies = if (parent is BaseFragment<*>) {
            // Casts without a check, so a parent whose component is not ScreenerDependencies
            // throws ClassCastException here. The search does not go on to the activity.
            parent.getComponent() as ScreenerDependencies
        } else {
            val activity = requireActivity()
            if (activity !is ComponentHolder) {
                throw IllegalStateException(
                    "No component ${ScreenerDependencies::class.simpleName} found in parent fragments or parent activity"
                )
            }
            activity.getComponent() as ScreenerDependencies
        }
        val builder = ScreenerLoadingComponent.builder()
            .dependencies(dependencies)
            .networkComponent((Injector.from(this) as NetworkComponentProvider).networkComponent())

        // The interaction host is the closest parent fragment implementing it, otherwise the activity
        var hostFragment: Fragment? = parentFragment
        while (hostFragment != null && hostFragment !is InteractionHost) {
            hostFragment = hostFragment.parentFragment
        }
        // Tries the nearest host fragment first and the activity second. If neither implements
        // InteractionHost, building stops with the exception below.
        val interactionHost = hostFragment as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )

        // The loading type is read with !!, so arguments without EXTRA_LOADING_TYPE throw here.
        // Injection runs in also, after build, so the lateinit fields are set only once this
        // method has run.
        return builder
            .screenerLoadingModule(
                ScreenerLoadingModule(
                    lifecycle,
                    interactionHost.getInteraction(),
                    requireArguments().getParcelable<ScreenerLoadingType>(EXTRA_LOADING_TYPE)!!
                )
            )
            .build()
            .also { it.inject(this) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The back flag is read once per view creation and passed to whichever screen is shown.
        val allowBack = requireArguments().getBoolean(EXTRA_BACK_ENABLED)
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, so it does not
            // outlive the fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                DialogScaffold.Content {
                    // While the flow holds null, nothing is drawn. Content appears once the vm
                    // emits a type.
                    when (vm.loadingType().collectAsState().value) {
                        null -> Unit
                        ScreenerLoadingType.HARPER_VIDEO -> {
                            RedeemSource(
                                allowBack,
                                vm::onLoadingCompleted
                            )
                        }

                        ScreenerLoadingType.CRUNCHING_REPORT -> {
                            // The three report messages are passed in this fixed order.
                            val messages = listOf(
                                ReportMessage(ScreenerStrings.reportMessageFirst),
                                ReportMessage(ScreenerStrings.reportMessageSecond),
                                ReportMessage(ScreenerStrings.reportMessageThird)
                            )
                            // The second argument is true only while the unlock state equals
                            // UnlockState.Unlocked. Both callbacks are forwarded to the vm.
                            CrunchingReportScreen(
                                messages,
                                vm.unlockState().collectAsState().value == UnlockState.Unlocked,
                                vm::onLoadingCompleted,
                                vm::onTap,
                                allowBack
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the running error collector so the next onStart can cancel it before starting a new
     * one.
     */
    private var errorCollector: Job? = null

    override fun onStart() {
        super.onStart()

        // This collector is scoped to the view lifecycle, so it is cancelled when the view is
        // destroyed; each start replaces the one of the start before.
        errorCollector?.cancel()
        errorCollector = viewLifecycleOwner.lifecycleScope.launch {
            // Only LoadingFailed events produce a visible error, with vm.retry as the retry
            // action. Other event types are collected and ignored.
            vm.errorEvents().collect { error ->
                when (error) {
                    is LoadingFailed -> showError(
                        errorStringsProvider.getMessage(error.error)
                    ) { vm.retry() }
                }
            }
        }
    }
}
