/*
 * Shows a full-screen overview of unlimited access as a Compose dialog, opened for a given
 * UnlimitedOverviewSource. Callers pass that source through createArguments. onCreate reads it
 * back and hands it, together with this dialog's lifecycle and the host's interaction, to the view
 * model factory before Dagger injects the view model. The screen renders two flows, data and
 * promoConfigState. The view model hears onViewCreated, onPause, onPrimaryButtonClicked and
 * onDismissed as the dialog moves through its life. While the dialog is started, the window fills
 * the screen and keeps the display on.
 */
package org.tordanor.tordanor.ui.freemium.unlimitedoverview

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import designsystem.R
import di.AppComponent
import injection.Injector
import interaction.InteractionHost
import javax.inject.Inject
import theme.AppTheme
import unlimitedoverview.UnlimitedOverviewScreen
import unlimitedoverview.UnlimitedOverviewSource
import unlimitedoverview.UnlimitedOverviewViewModel
import unlimitedoverview.UnlimitedOverviewViewModelFactory

class UnlimitedOverviewDialog: DialogFragment() {

    companion object {
        /**
         * createArguments and onCreate share this key. If either changes on its own, the lookup
         * returns null and onCreate throws.
         */
        private const val ARGUMENT_UNLIMITED_OVERVIEW_SOURCE = "unlimited_overview_source"

        /**
         * The returned Bundle must be set as this dialog's arguments before it is created, because
         * onCreate reads it with requireArguments.
         */
        fun createArguments(unlimitedOverviewSource: UnlimitedOverviewSource): Bundle =
            bundleOf(ARGUMENT_UNLIMITED_OVERVIEW_SOURCE to unlimitedOverviewSource)
    }

    @Inject
    lateinit var viewModel: UnlimitedOverviewViewModel

    init {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val injector: AppComponent = Injector.get(this) as AppComponent
        val lifecycle = lifecycle
        // Look for the interaction host among the parent fragments, then the activity
        var parent: Fragment? = parentFragment
        // This finds the nearest ancestor fragment that implements InteractionHost, or null if
        // none does.
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        // The activity is the fallback host. If neither a fragment nor the activity is a host,
        // creation fails immediately.
        val host = parent as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction " + InteractionHost::class.simpleName +
                    " found in parent fragments or parent activity"
            )
        val component = DaggerUnlimitedOverviewComponent.builder()
                .coreComponent(injector.coreComponent())

        // requireArguments throws if createArguments was never applied. The !! below throws if the
        // bundle lacks the source.
        val arguments = requireArguments()
        val unlimitedOverviewSource = arguments.getParcelable<UnlimitedOverviewSource>(
            ARGUMENT_UNLIMITED_OVERVIEW_SOURCE
        )!!

        // The source reaches the view model only through this factory, so it is fixed for the
        // dialog's lifetime and read again from the arguments on each recreation.
        component.unlimitedOverviewViewModelFactory(UnlimitedOverviewViewModelFactory(
            lifecycle,
            host.interaction(),
            unlimitedOverviewSource
        ))
            .build()
            .inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs after onCreateView has returned the view, so the view model starts its work
        // once the screen exists.
        viewModel.onViewCreated()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme.Content {
                    val data = viewModel.data().collectAsState()
                    // Each flow is collected on its own, so an update to either one recomposes the
                    // screen with the latest values of both.
                    val promoConfigState = viewModel.promoConfigState().collectAsState()

                    UnlimitedOverviewScreen(
                        data = data.value,
                        promoConfigState = promoConfigState.value,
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
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // The display stays awake while this dialog's window is shown. Adding the flag again on
        // each start has no further effect.
        dialog?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()
        // The view model is notified on every pause, not only when the dialog is dismissed.
        viewModel.onPause()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Cancels as well as button presses end here, so onDismissed reports every way the dialog
        // closes.
        viewModel.onDismissed()
    }

}
