/*
 * Builds the phone number screen's dependency graph, shows its Compose UI and forwards user and
 * dialog actions to the view model. createViewModel finds a LanguagesComponent and an
 * InteractionProvider by walking up the parent fragments and then the activity, builds the
 * component from them and injects this fragment. The injected viewModel's uiState drives the
 * screen and an error dialog, while its events are collected only while the view is resumed.
 * Dialog button clicks come back through DialogClickListener.
 */
package org.tordanor.tordanor.ui.screener.phonenumber

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import base.ComponentFragment
import core.CoreComponentHolder
import dialogs.DialogClickListener
import errors.ErrorStringsProvider
import host.ComponentHostActivity
import injection.ComponentAccessors
import interaction.InteractionProvider
import javax.inject.Inject
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import languages.LanguagesComponent
import phoneinput.ErrorDialog
import phoneinput.PhoneNumberComponent
import phoneinput.PhoneNumberEvent
import phoneinput.PhoneNumberModule
import phoneinput.PhoneNumberScreen
import res.Strings
import theme.AppTheme

class PhoneNumberFragment : ComponentFragment<PhoneNumberComponent>(), DialogClickListener {

    /**
     * Set only when createViewModel calls inject; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: PhoneNumberViewModel

    /**
     * Maps a state's error to the message text shown in ErrorDialog.
     */
    @Inject
    lateinit var errorStringsProvider: ErrorStringsProvider

    override fun createViewModel(): PhoneNumberComponent {
        // Walks up the parent fragments, then the activity, to find the parent component
        val parentComponent: LanguagesComponent = run {
            var parent: Fragment? = parentFragment
            while (true) {
                if (parent is ComponentFragment<*>) {
                    // The nearest ComponentFragment ancestor wins and must hold a
                    // LanguagesComponent, otherwise this cast throws; the activity is tried only
                    // when no ancestor is a ComponentFragment.
                    return@run parent.getComponent() as LanguagesComponent
                }
                parent = parent?.parentFragment
                if (parent == null) {
                    break
                }
            }
            val activity = requireActivity()
            if (activity !is ComponentHostActivity) {
                throw IllegalStateException(
                    "No component " + LanguagesComponent::class.simpleName +
                        " found in parent fragments or parent activity"
                )
            }
            activity.getActivityComponent() as LanguagesComponent
        }

        val component = DaggerPhoneNumberComponent.builder()
            .languagesComponent(parentComponent)
            .coreComponent((ComponentAccessors.fromFragment(this) as CoreComponentHolder).coreComponent())

        // The fragment's own lifecycle, not the view's, is passed into PhoneNumberModule.
        val lifecycle = lifecycle

        // Walks up the parent fragments, then the activity, to find the interaction provider
        var host: Fragment? = parentFragment
        var interactionProvider: InteractionProvider? = null
        while (host != null) {
            // The nearest ancestor that implements InteractionProvider is used, even if one
            // further up also does.
            if (host is InteractionProvider) {
                interactionProvider = host
                break
            }
            host = host.parentFragment
        }
        if (interactionProvider == null) {
            interactionProvider = requireActivity() as? InteractionProvider
        }
        if (interactionProvider == null) {
            throw IllegalStateException(
                "No interaction " + InteractionProvider::class.simpleName +
                    " found in parent fragments or parent activity"
            )
        }

        // The component is returned only after inject has filled both lateinit fields.
        return component.phoneNumberModule(
            PhoneNumberModule(lifecycle, interactionProvider.provideInteraction())
        ).build().also { it.inject(this) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the fragment's view lifecycle, so it outlives no
            // view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme.Theme {
                    // Reading value inside the theme makes this content recompose on every new
                    // uiState.
                    val uiState = viewModel.uiState.collectAsState().value
                    PhoneNumberScreen(
                        isLoading = uiState is PhoneNumberUiState.Loading,
                        onContinueClicked = viewModel::onContinue
                    )
                    if (uiState is PhoneNumberUiState.Error) {
                        uiState.error?.let { error ->
                            // Shown once per error, not on each composition, and not over the
                            // dialog that a recreated fragment gets back.
                            LaunchedEffect(error) {
                                // The tag matches the one used in showDialog below, so this check
                                // finds a dialog shown by an earlier run.
                                if (childFragmentManager.findFragmentByTag(ErrorDialog::class.java.simpleName) != null) return@LaunchedEffect
                                ErrorDialog.newInstance(
                                    errorStringsProvider.getErrorMessage(error),
                                    getString(Strings.errorTitle),
                                    true
                                ).showDialog(childFragmentManager, ErrorDialog::class.java.simpleName)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below RESUMED and restarted when it
            // resumes; launching on the view's lifecycleScope ends it with the view.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.events
                    .filterIsInstance<PhoneNumberEvent>()
                    .collect {
                        // The event's contents are not passed on; each PhoneNumberEvent only
                        // triggers this call, and other event types are filtered out above.
                        viewModel.onPhoneNumberEvent()
                    }
            }
        }
    }

    override fun onDialogPositiveClick(dialogId: Int) {
        // Any positive click confirms, whatever dialogId is.
        viewModel.onDialogConfirmed()
    }

    /**
     * Neutral clicks are ignored.
     */
    override fun onDialogNeutralClick(dialogId: Int) {
    }
}
