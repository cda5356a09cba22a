/*
 * Hosts a redeem-code screen as a Compose view inside a fragment. createArguments packs the redeem
 * source and an optional autofill code, and createPresenter reads them back to build the
 * component, passing the nearest interaction host, then injects the view model and error strings.
 * The UI collects the view model's state: while it is neither Error nor Success, a loading dialog
 * and a continue dialog show, and once it is either, a crossfade swaps in the redeem dialog. An
 * Error that carries a throwable also opens an ErrorDialog in the child fragment manager.
 */
package org.tordanor.tordanor.ui.redeemcode

import sources.RedeemSource
import redeem.ContinueDialog
import redeem.ErrorDialog
import redeem.RedeemDialog
import redeem.RedeemPresenterModule
import dialog.DialogInteraction
import injection.Injector
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import javax.inject.Inject
import loading.LoadingDialog
import scaffold.DialogScaffold
import interaction.Interaction
import interaction.InteractionHost
import component.AppComponent
import modifiers.ModifierWrapper
import base.BaseFragment
import errors.ErrorStringsProvider
import resources.R

class RedeemCodeFragment : BaseFragment<RedeemCodeComponent>(), DialogInteraction {

    companion object {
        /**
         * The keys "source" and "code" are read back in createPresenter and in the redeem branch.
         * The source must be set, since createPresenter reads it with !!, while a null code just
         * means no autofill.
         */
        fun createArguments(source: RedeemSource, autofillCode: String?) = bundleOf(
            "source" to source,
            "code" to autofillCode
        )
    }

    @Inject
    internal lateinit var viewModel: RedeemCodeViewModel

    @Inject
    lateinit var errorStringsProvider: ErrorStringsProvider

    override fun createPresenter(): RedeemCodeComponent {
        val component = RedeemCodeComponent.builder()
            .appComponent((Injector.get(this) as AppComponent).dependencies())
            .module(
                RedeemPresenterModule(
                    lifecycle,
                    findInteraction(),
                    requireArguments().getParcelable<RedeemSource>("source")!!
                )
            ).build()

        // Fills the lateinit viewModel and errorStringsProvider, so any code touching either of
        // them before this runs would throw.
        component.inject(this)

        return component
    }

    // Looks for the interaction host among the parent fragments, then in the activity
    private fun findInteraction(): Interaction {
        var parent: Fragment? = parentFragment
        // Stops at the nearest ancestor that is a host, so an inner host wins over an outer one
        // and over the activity.
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        val host = parent as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )
        return host.interaction()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Keeps the composition until the fragment's view tree lifecycle is destroyed, rather
            // than disposing it when the view detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                DialogScaffold.show {
                    val state = viewModel.state.collectAsState().value
                    // Crossfades on a Boolean rather than on the state itself, so a change between
                    // Error and Success does not animate; only entering or leaving the loading
                    // phase does.
                    Crossfade(
                        state is RedeemState.Error || state is RedeemState.Success,
                        modifier = ModifierWrapper.wrap(Modifier.background(MaterialTheme.colors.background)),
                        label = "RedeemCrossfade"
                    ) { isRedeemState ->
                        if (isRedeemState) {
                            val isSuccess = state is RedeemState.Success
                            val autofillCode = requireArguments().getString("code")
                            // With no autofill code the dialog gets an empty string, and
                            // isAutofill is false for both a null and an empty code.
                            val code = autofillCode ?: ""
                            val isAutofill = !requireArguments().getString("code").isNullOrEmpty()

                            RedeemDialog(
                                isSuccess,
                                code,
                                {
                                    // Tells the view model first, then sends a back press to the
                                    // activity; with no activity attached, only the view model is
                                    // told.
                                    viewModel.onClose()
                                    activity?.onBackPressedDispatcher?.onBackPressed()
                                },
                                viewModel::onCodeConfirm,
                                isAutofill
                            )
                        } else {
                            LoadingDialog(
                                onDismiss = { /* dont do anything */ },
                            )
                            // Both dialogs are drawn in the loading branch, with the continue
                            // prompt after the loading one.
                            ContinueDialog(viewModel::onContinue)
                        }
                    }

                    val s = state
                    if (s is RedeemState.Error) {
                        s.throwable?.let {
                            // Shown once per error, not on each composition, and not over the
                            // dialog that a recreated fragment gets back.
                            LaunchedEffect(it) {
                                // If an ErrorDialog with this tag is already in the child manager,
                                // no second one is added.
                                if (childFragmentManager.findFragmentByTag(ErrorDialog::class.java.simpleName) != null) return@LaunchedEffect
                                // An error whose message contains "400" gets the invalid-code
                                // text; any other error, including one with no message, is handed
                                // to errorStringsProvider.
                                val message = (if (it.message?.contains("400") == true) {
                                    getString(R.string.redeem_code_invalid)
                                } else {
                                    errorStringsProvider.getMessage(it)
                                })!!

                                val positiveButtonText = getString(R.string.ok)
                                // The dialog is shown under its class name, which is the same tag
                                // checked above before showing.
                                ErrorDialog.newInstance(message, positiveButtonText, true)
                                    .show(childFragmentManager, ErrorDialog::class.java.simpleName)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancelling or dismissing any dialog, whatever its id, leaves the screen and the view model
     * untouched.
     */
    override fun onDialogCancelled(dialogId: Int) {
        // dont do anything
    }

    override fun onDialogDismissed(dialogId: Int) {
        // dont do anything
    }
}
