/*
 * A fragment that hosts the Compose redeem-code screen. createComponent builds its component from
 * the app component, the fragment lifecycle, an InteractionListener and the RedeemSource taken
 * from its arguments, then injects the view model and the error-string provider. onCreateView
 * reads both injected fields through ContentLambda, so injection has to happen before the content
 * is composed.
 */
package org.tordanor.tordanor.ui.redeem.code

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import base.BaseFragment
import dialog.DialogListener
import theme.AppTheme
import interaction.InteractionHost
import interaction.InteractionListener
import di.AppComponentProvider
import injection.ComponentLocator
import redeem.RedeemSource
import errors.ErrorStringsProvider
import javax.inject.Inject
import redeemcode.RedeemCodeComponent
import redeemcode.RedeemCodeModule

class RedeemCodeFragment : BaseFragment<RedeemCodeComponent>(), DialogListener {

    companion object {
        /**
         * The "source" and "code" keys must match the reads in createComponent and
         * CrossfadeContent; the source is later read with getParcelable.
         */
        fun createArguments(
                source: RedeemSource,
                autofillCode: String?
        ) = bundleOf(
                "source" to source,
                "code" to autofillCode
        )
    }

    @Inject
    lateinit var viewModel: RedeemCodeViewModel

    @Inject
    lateinit var errorStringsProvider: ErrorStringsProvider

    /**
     * Both dialog callbacks ignore the click.
     */
    override fun onDialogNegativeClick(dialogId: Int) {
    }

    override fun onDialogPositiveClick(dialogId: Int) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // The composition is disposed together with the fragment's view, not the fragment
            // itself.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    ContentLambda(fragment = this@RedeemCodeFragment).showContent()
                }
            }
        }
    }

    override fun createComponent(): RedeemCodeComponent {
        // The cast throws ClassCastException if the located object is not an AppComponentProvider.
        val applicationComponent = (ComponentLocator.find(this) as AppComponentProvider).appComponent
        val lifecycle = lifecycle
        // Looks for the host among the parent fragments first, then falls back to the activity
        var parent = parentFragment
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        // The activity is tried only when no parent fragment is a host; if it is not one either,
        // this throws.
        val interactionHost = (parent ?: requireActivity()) as? InteractionHost
                ?: throw IllegalStateException(
                        "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
                )

        val interactionListener: InteractionListener = interactionHost.getInteractionListener()
        // A missing "source" argument fails here with a NullPointerException.
        val source = requireArguments().getParcelable<RedeemSource>("source")!!

        val component = DaggerRedeemCodeComponent.builder()
                .appComponent(applicationComponent)
                .redeemCodeModule(RedeemCodeModule(lifecycle, interactionListener, source))
                .build()

        // This fills the @Inject fields viewModel and errorStringsProvider that the Compose
        // content reads.
        component.inject(this)
        return component
    }
}
