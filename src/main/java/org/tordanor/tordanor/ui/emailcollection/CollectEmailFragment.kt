/*
 * Shows the e-mail collection dialog in Compose and connects it to CollectEmailViewModel.
 * createViewModel builds the Dagger component from four inputs: the MainComponent, the fragment
 * lifecycle, an interaction found up the parent chain and the AfterEmailAction from the arguments.
 * It then injects the view model and the string and prediction providers. The view model's state
 * stream is read in two places. The Compose tree renders ContentState values and the error state,
 * while onViewCreated collects ActionState values and passes their actions to handleAction.
 * Arguments must be built with createArguments, or createViewModel fails.
 */
package org.tordanor.tordanor.ui.emailcollection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import collectemail.ActionState
import collectemail.CollectEmailComponent
import collectemail.CollectEmailModule
import collectemail.CollectEmailScreen
import collectemail.CollectEmailStrings
import collectemail.CollectEmailViewModel
import collectemail.ContentState
import collectemail.DocumentType
import collectemail.EmailPredictionsProvider
import collectemail.LocalCollectEmailStrings
import di.AppComponent
import dialogs.InfoDialog
import fragments.BaseFragment
import injection.Injector
import interaction.InteractionHost
import javax.inject.Inject
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import legal.LegalDocuments
import org.tordanor.tordanor.ui.legal.LegalActivity
import org.tordanor.tordanor.ui.screener.v3.report.AfterEmailAction
import scaffold.DialogScaffold

/**
 *  Fragment that collects the user's e-mail address.
 */
internal class CollectEmailFragment : BaseFragment<CollectEmailComponent>() {

    companion object {

        /**
         * The key must match the one read in createViewModel.
         */
        fun createArguments(afterEmailAction: AfterEmailAction): Bundle {
            return bundleOf(
                "extra_next_action" to afterEmailAction
            )
        }
    }
    /**
     * Set by inject in createViewModel. Both the composition and onViewCreated depend on it.
     */
    @Inject
    lateinit var vm: CollectEmailViewModel

    @Inject
    lateinit var stringsProvider: CollectEmailStrings

    @Inject
    lateinit var emailPredictionsProvider: EmailPredictionsProvider

    private fun showPrivacyPolicy(){
        startActivity(
            LegalActivity.newIntent(
                requireContext(),
                LegalDocuments.privacyPolicy()
            )
        )
    }

    private fun showTermsOfService(){
        startActivity(
            LegalActivity.newIntent(
                requireContext(),
                LegalDocuments.termsOfService()
            )
        )
    }

    /**
     * Throws IllegalStateException when neither a parent fragment nor the activity is an
     * InteractionHost. It throws NullPointerException when the arguments lack the next action.
     */
    override fun createViewModel(): CollectEmailComponent {
        val component = DaggerCollectEmailComponent.builder()
            .mainComponent((Injector.findFragmentProvider(this) as AppComponent).provideMainComponent())
        // This is the fragment's lifecycle, not the view lifecycle, so it outlives view
        // recreation.
        val lifecycle = lifecycle
        // The nearest parent fragment implementing InteractionHost wins, the activity is the fallback
        val interactionHost =
            generateSequence(parentFragment) { it.parentFragment }
                .filterIsInstance<InteractionHost>()
                .firstOrNull()
                ?: requireActivity() as? InteractionHost
                ?: throw IllegalStateException("No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity")
        val interaction = interactionHost.provideInteraction()
        val arguments = requireArguments()
        // Returns null, and so throws here, when the fragment was created without createArguments.
        val nextAction = arguments.getParcelable<AfterEmailAction>("extra_next_action")!!
        return component
            .collectEmailModule(CollectEmailModule(lifecycle = lifecycle, interaction = interaction, afterEmailAction = nextAction))
            .build()
            .also { it.inject(this) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Disposes the composition together with the fragment's view rather than the fragment.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            DialogScaffold.Content {
                // Routes the system back button to the same handler as the on-screen back action.
                BackHandler { vm.onBackClick() }
                CompositionLocalProvider(LocalCollectEmailStrings provides stringsProvider) {
                    // Keeps only ContentState values and starts from ContentState(false) until the
                    // first one arrives. ActionState values are left to the collector in
                    // onViewCreated.
                    val emailState by vm.states()
                        .filterIsInstance<ContentState>()
                        .collectAsState(initial = ContentState(false))

                    CollectEmailScreen(
                        emailPredictionsProvider.predictions(),
                        emailContentProvider = emailState.content(),
                        onBackClick = vm::onBackClick,
                        onContentAction = { emailInfo -> vm.onEmailSubmit(emailInfo) },
                        onPolicyTextClick = { policyType ->
                            when(policyType){
                                // Any document type other than the privacy policy opens the terms
                                // of service.
                                DocumentType.PRIVACY_POLICY -> showPrivacyPolicy()
                                else -> showTermsOfService()
                            }
                        }
                    )
                    // Called without an initial value, so errorState must be a StateFlow. A
                    // non-null value shows the dialog, and dismissing it calls dismissError.
                    val errorState by vm.errorState().collectAsState()
                    errorState?.let { _ ->
                        InfoDialog(
                            stringsProvider.errorTitle(),
                            stringsProvider.errorMessage(),
                            stringsProvider.errorButton(),
                            onDismiss = { vm.dismissError() }
                        )
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs in the view lifecycle scope, so collection stops when the view is destroyed. Only
        // ActionState values trigger work here, because ContentState is already rendered by
        // Compose.
        viewLifecycleOwner.lifecycleScope.launch {
            vm.states().collect { contentState ->
                when(contentState){
                    is ActionState -> handleAction(contentState.action())
                    is ContentState -> Unit
                }
            }
        }

    }
}
