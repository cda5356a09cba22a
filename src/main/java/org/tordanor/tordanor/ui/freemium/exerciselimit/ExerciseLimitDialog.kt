/*
 * Shows the exercise limit screen as a full-screen dialog without a frame, built in Compose and
 * driven by an injected RedeemSource. onCreate builds the component from the fragment lifecycle
 * and from the interaction of an InteractionHost parent, so the host must implement that type.
 * onViewCreated calls load, and the screen recomposes with each state the view model emits.
 * Confirm calls confirm and then dismisses, close only dismisses, and every dismissal reports
 * onDismissed. Pausing is forwarded as well.
 */
package org.tordanor.tordanor.ui.freemium.exerciselimit

import android.os.Bundle
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import designsystem.DialogScaffold
import interaction.InteractionHost
import di.AppComponent
import util.Injector
import util.requireParentFragmentOrActivity
import limitscreen.ExerciseLimitModule
import limitscreen.ExerciseLimitScreen
import limitscreen.RedeemSource
import theme.ExerciseLimitTheme
import javax.inject.Inject

class ExerciseLimitDialog : DialogFragment() {

    companion object {

        /**
         * The "source" value is not read in this class.
         */
        fun createArguments(source: String) = bundleOf(
            "source" to source
        )
    }

    @Inject
    lateinit var viewModel: RedeemSource

    init {
        // The style must be set before the dialog is created, so it is done in init.
        setStyle(STYLE_NO_FRAME, ExerciseLimitTheme.dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ExerciseLimitComponent.builder()
            .appComponent((Injector.component(this) as AppComponent).appDependency())
            .module(
                ExerciseLimitModule(
                    owner = lifecycle,
                    host = requireParentFragmentOrActivity<InteractionHost>().interaction
                )
            )
            .build()
            .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // The composition is disposed with the view tree's lifecycle, so it follows the
            // fragment's view and not the window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {
                DialogScaffold.Content {
                    ExerciseLimitScreen(
                        state = viewModel.state().collectAsState().value,
                        onConfirm = {
                            viewModel.confirm()
                            dismiss()
                        },
                        onClose = ::dismiss
                    )
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        viewModel.onDismissed()
    }

    override fun onPause() {
        super.onPause()

        viewModel.onPause()
    }

    override fun onStart() {
        super.onStart()

        // The window exists only once the dialog is shown. Setting MATCH_PARENT here overrides the
        // default wrap-content size, so the dialog fills the screen.
        dialog?.window?.run {
            setLayout(MATCH_PARENT, MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.load()
    }
}
