/*
 * Hosts the screener report as a Compose dialog screen and connects it to the parent lock
 * activity. When the component is created, it is built from the app component, the nearest
 * InteractionHost and the ClickSource argument, and it injects the view model. The view renders
 * the view model's flows through ReportScreen and sends the callbacks back to the view model.
 * While the view exists, its events are collected. An ActionEmitted event launches the parent lock
 * with a numeric code, and the returned code is turned back into a ReportAction dispatched to the
 * view model.
 */
package org.tordanor.tordanor.ui.screener.v3.report

import analytics.ClickSource
import base.BaseFragment
import designsystem.DialogScaffold
import di.ReportsBubblubModuleProvider
import extensions.findComponent
import extensions.isResultOk
import interaction.InteractionHost
import logging.Logger
import reports.ActionEmitted
import reports.RedeemSource
import reports.ReportEvent
import reports.ScreenerReportComponent
import reports.ScreenerReportModule
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.tordanor.tordanor.commonuidata.ui.parentlock.ParentLockActivity
import javax.inject.Inject

class ScreenerReportFragment : BaseFragment<ScreenerReportComponent>() {
    
    override fun createInjectedComponent(): ScreenerReportComponent {
        val appComponent = findComponent<ReportsBubblubModuleProvider>(this).appComponent()
        // Walks up the parent fragments, then falls back to the hosting activity
        var parent: Fragment? = parentFragment
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        // If the loop ends on a non-null parent, that parent is already an InteractionHost, so
        // only the activity fallback can fail this cast and throw.
        val interactionHost = (parent ?: requireActivity()) as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )
        // requireArguments and the non-null assertion on the parcelable both throw unless the
        // fragment was given arguments built by createArguments.
        return DaggerScreenerReportComponent.builder()
            .appComponent(appComponent)
            .module(
                ScreenerReportModule(
                    lifecycle = lifecycle,
                    interactionHost = interactionHost.interaction,
                    clickSource = requireArguments().getParcelable<ClickSource>(ARGS_SOURCE)!!,
                    context = requireContext(),
                )
            )
            .build()
            .apply {
                // Injection happens here, so viewModel is set only once this method has run.
                inject(this@ScreenerReportFragment)
            }
    }

    /**
     * Reading this before injection throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: ScreenerReportViewModel
    
    /**
     * Registered as a field initializer, because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private val parentLockLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onParentLockResult(it)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the fragment's view lifecycle, so it is not tied
            // to window detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                DialogScaffold.Content {
                    ReportContentHost().renderContent()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Collection stops when the view is destroyed and starts again for each new view, so
        // events emitted while there is no view are not handled here.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.events.collect {
                handleAction(it)
            }
        }
    }
    
    /**
     * Events are handled one at a time, since collect waits for this call to return before taking
     * the next event.
     */
    private suspend fun handleAction(event: ReportEvent) {
        when (event) {
            is RedeemSource -> openRedeem(event.source)
            is ActionEmitted -> onActionEmitted(event)
        }
    }
    
    private fun onParentLockResult(activityResult: ActivityResult) {
        // A result that is not OK dispatches nothing to the view model.
        if (isResultOk(activityResult)) {
            val code = ParentLockActivity.getResultCode(activityResult.data)

            // Codes match the ones passed to the parent lock in launchParentLock
            when (code) {
                // The code round-trips: a ParentLockRequest(true) is launched with 3, and a
                // returned 3 dispatches ParentLockRequest(true) again.
                1 -> viewModel.dispatch(ReportAction.ParentLockCleared)
                2 -> viewModel.dispatch(ReportAction.ParentLockRequest(false))
                3 -> viewModel.dispatch(ReportAction.ParentLockRequest(true))
                else -> Logger.log("Unknown Parent Lock code: $code")
            }
        }
    }
    
    private inner class ReportContentHost {
        
        @Composable
        fun renderContent() {
            val navigation = viewModel
            // Each collectAsState recomposes this function when its flow emits a new value.
            val state = navigation.state.collectAsState().value
            val photoUiState = navigation.photo.collectAsState().value
            val groups = navigation.groups.collectAsState().value
            val options = navigation.options.collectAsState().value
            // Most callbacks are bound directly to the view model; back goes through the
            // activity's dispatcher and export goes through a helper that supplies a context.
            ReportScreen(
                state = state,
                photoUiState = photoUiState,
                groups = groups,
                options = options,
                onBack = { requireActivity().onBackPressedDispatcher.onBackPressed() },
                onComplete = navigation::onComplete,
                onGroupSelected = navigation::onGroupSelected,
                onPrivacyClick = navigation::onPrivacyClick,
                onDisclaimerClick = navigation::onDisclaimerClick,
                onDiagnose = navigation::onDiagnose,
                onDialogClose = navigation::onDialogClose,
                onSaveReportClick = navigation::onSaveReportClick,
                markContentScrollAndSettle = navigation::onContentScrollAndSettle,
                onSaveReportPositiveClick = navigation::onSaveReportPositiveClick,
                onSaveReportNegativeClick = navigation::onSaveReportNegativeClick,
                onExportMessages = this::exportReport
            )
        }
        
        private fun exportReport() {
            // requireContext throws if the fragment is no longer attached when export is
            // triggered.
            viewModel.exportReport(requireContext())
        }
    }
    
    private fun onActionEmitted(event: ActionEmitted) {
        launchParentLock(event.action)
    }
    
    private fun launchParentLock(parentLockAction: ReportAction) {
        // guardian true maps to 3, false to 2, and ParentLockCleared to 1, the same values
        // onParentLockResult decodes.
        val code = when (parentLockAction) {
            is ReportAction.ParentLockRequest -> {
                if (parentLockAction.guardian) {
                    3
                } else {
                    2
                }
            }
            ReportAction.ParentLockCleared -> 1
        }
        
        // The outcome comes back through parentLockLauncher into onParentLockResult.
        parentLockLauncher.launch(ParentLockActivity.createIntent(requireContext(), code))
    }
    
    companion object {
        internal const val ARGS_SOURCE = "extra_source"
        
        /**
         * The only supported way to build this fragment's arguments, since createInjectedComponent
         * requires ARGS_SOURCE to be present.
         */
        fun createArguments(clickSource: ClickSource): Bundle {
            return bundleOf(
                ARGS_SOURCE to clickSource,
            )
        }
    }
}
