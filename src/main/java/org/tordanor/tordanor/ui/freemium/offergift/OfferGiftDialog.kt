/*
 * Shows a full-screen gift offer as a Compose dialog that the user cannot cancel. The view model
 * is injected in onCreate, before onCreateView reads it. onCreate finds the nearest
 * InteractionHost by walking up the parent fragments and then trying the activity. It then builds
 * a Dagger component on the app's core component and supplies a factory that holds this dialog's
 * lifecycle and the host's interaction. The screen's dismiss request records a primary button
 * click and closes the dialog, and onStart stretches the window to fill the screen.
 */
package org.tordanor.tordanor.ui.freemium.offergift

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import designsystem.R
import di.AppComponent
import injection.Injector
import interaction.InteractionHost
import javax.inject.Inject
import offergift.OfferGiftScreen
import offergift.OfferGiftViewModel
import offergift.OfferGiftViewModelFactory
import theme.AppTheme

class OfferGiftDialog: DialogFragment() {

    @Inject
    lateinit var viewModel: OfferGiftViewModel

    init {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog)
        // With cancelling disabled, back presses and outside touches do not close the dialog, so
        // the screen's onDismissRequest and its dismiss() call are the only way out.
        isCancelable = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val injector: AppComponent = Injector.get(this) as AppComponent
        val lifecycle = lifecycle
        // Look for the interaction host among the parent fragments, then the activity
        var parent: Fragment? = parentFragment
        // The loop stops at the first ancestor that implements InteractionHost, or at null once it
        // passes the topmost fragment.
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        // If the parent fragment is not a host but its own parent is, that grandparent is used. If
        // no fragment or the activity implements it, creation fails here rather than at first use.
        val host = parent as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction " + InteractionHost::class.simpleName +
                    " found in parent fragments or parent activity"
            )
        val component = DaggerOfferGiftComponent.builder()
                .coreComponent(injector.coreComponent())

        // Injection has to finish in onCreate, because viewModel is lateinit and onCreateView
        // reads it. Reading it earlier would throw UninitializedPropertyAccessException.
        component.offerGiftViewModelFactory(OfferGiftViewModelFactory(
            lifecycle,
            host.interaction()
        ))
            .build()
            .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme.Content {
                    // The view model is told about the click before dismiss() starts tearing the
                    // dialog down.
                    OfferGiftScreen(
                        onDismissRequest = {
                            viewModel.onPrimaryButtonClicked()
                            dismiss()
                        }
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The window only exists once the dialog has been created, so the size is set in onStart.
        // The safe calls skip this when no dialog is shown.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

}
