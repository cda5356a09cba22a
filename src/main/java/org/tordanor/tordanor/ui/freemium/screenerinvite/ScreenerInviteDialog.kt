/*
 * Shows a full-screen screener invite as a Compose dialog that the user can cancel. It uses the
 * same host lookup and Dagger injection in onCreate as the other freemium dialogs. The view model
 * drives the screen through its status flow and is told about lifecycle points in this order:
 * onViewCreated, then onPause, then onDismissed. The primary button records a click and then
 * dismisses. The negative button only dismisses. Every way of closing the dialog ends in
 * onDismiss.
 */
package org.tordanor.tordanor.ui.freemium.screenerinvite

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import designsystem.R
import di.AppComponent
import injection.Injector
import interaction.InteractionHost
import javax.inject.Inject
import screenerinvite.ScreenerInviteScreen
import screenerinvite.ScreenerInviteViewModel
import screenerinvite.ScreenerInviteViewModelFactory
import theme.AppTheme

class ScreenerInviteDialog: DialogFragment() {

    @Inject
    lateinit var viewModel: ScreenerInviteViewModel

    init {
        // isCancelable keeps its default of true, so a back press or an outside touch can also
        // close this dialog. Those paths reach the view model only through onDismiss.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val injector: AppComponent = Injector.get(this) as AppComponent
        val lifecycle = lifecycle
        // Look for the interaction host among the parent fragments, then the activity
        var parent: Fragment? = parentFragment
        // This walks up the fragment parents until it finds one that implements InteractionHost.
        // It ends at null if none does.
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        // The activity is tried only when no ancestor fragment is a host. If neither is, creation
        // fails immediately.
        val host = parent as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction " + InteractionHost::class.simpleName +
                    " found in parent fragments or parent activity"
            )
        val component = DaggerScreenerInviteComponent.builder()
                .coreComponent(injector.coreComponent())

        // viewModel must be injected here, before onCreateView and onViewCreated read it.
        component.screenerInviteViewModelFactory(ScreenerInviteViewModelFactory(
            lifecycle,
            host.interaction()
        ))
            .build()
            .inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs after onCreateView has returned the ComposeView, so the view model is notified
        // once the view exists.
        viewModel.onViewCreated()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme.Content {
                    // collectAsState recomposes the screen each time status emits. The screen
                    // starts with the flow's current value.
                    val status = viewModel.status().collectAsState()
                    ScreenerInviteScreen(
                        status.value,
                        onPrimaryButton = {
                            viewModel.onPrimaryButtonClicked()
                            dismiss()
                        },
                        onNegativeButton = {
                            dismiss()
                        }
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog is stretched to full screen each time it starts, once its window exists.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onPause() {
        super.onPause()
        // The view model is notified on every pause, including a pause with no dismissal, such as
        // when the app goes to the background.
        viewModel.onPause()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs for every closing path: primary, negative, or cancel. On the primary path it
        // follows onPrimaryButtonClicked, because dismiss() is called after that click handler.
        viewModel.onDismissed()
    }
}
