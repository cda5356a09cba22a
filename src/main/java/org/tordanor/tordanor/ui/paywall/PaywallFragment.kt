/*
 * Hosts the paywall. It builds its injected dependencies from the fragment arguments, then renders
 * a Compose screen that crossfades from a loading indicator to the paywall once the view model's
 * state holds a model. Purchase and subscription-management actions first pass through the parent
 * lock activity, whose result code picks the follow-up step. Back presses, including ones the view
 * model emits itself, go through the view model before the activity handles them. The injected
 * fields exist only after createViewModel has run, and uiModelProvider state is carried across
 * instance-state save and restore.
 */
package org.tordanor.tordanor.ui.paywall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.tordanor.tordanor.commonuidata.ui.parentlock.ParentLockActivity
import org.tordanor.tordanor.manager.billing.BillingHost
import org.tordanor.tordanor.ui.legal.LegalActivity
import androidx.compose.foundation.layout.fillMaxSize
import base.BaseFragment
import commonres.R
import countdown.CountdownState
import countdown.CountdownTrialInteractor
import di.AppComponent
import dialog.DialogInteraction
import errordialog.ErrorDialog
import errors.ErrorStringsProvider
import extensions.findComponent
import extensions.findInParents
import extensions.isOk
import infodialog.InfoDialog
import interaction.InteractionHost
import legalpages.LegalPage
import loading.LoadingType
import navigation.PurchaseNavigator
import paywall.PaywallModel
import paywall.PaywallModule
import paywall.PaywallPresenter
import paywall.PaywallViewModel
import paywallscreen.ImageLoading
import paywallscreen.PaywallScreen
import paywallui.UiModelProvider
import uikit.ProgressIndicator
import uikit.Scaffolds

/**
 * Fragment hosting the paywall screen.
 * Uses Compose UI for rendering.
 */
class PaywallFragment : BaseFragment<PaywallPresenter>(), DialogInteraction {

    companion object {
        fun newInstance(
            paywallModel: PaywallModel,
            loadingType: LoadingType = LoadingType.DEFAULT,
        ): PaywallFragment {
            val fragment = PaywallFragment()
            // The keys set here are read back with getParcelable and a non-null assertion, so a
            // fragment built without these arguments crashes when its dependencies are built or
            // when the loading branch is composed.
            fragment.arguments = createArguments(paywallModel, loadingType)
            return fragment
        }

        /**
         * Returns only the argument bundle, with the same two keys as newInstance, so both paths
         * give the fragment identical arguments.
         */
        fun createArguments(
            paywallModel: PaywallModel,
            loadingType: LoadingType = LoadingType.DEFAULT,
        ): Bundle {
            return bundleOf(
                "paywall_model" to paywallModel,
                "loadingType" to loadingType,
            )
        }
    }

    @Inject
    lateinit var viewModel: PaywallViewModel

    @Inject
    lateinit var countdownTrialInteractor: CountdownTrialInteractor

    @Inject
    lateinit var uiModelProvider: UiModelProvider

    @Inject
    lateinit var errorStringsProvider: ErrorStringsProvider

    /**
     * Registered while the field is initialised, which is before the fragment is created, as the
     * Activity Result API requires. Any result that is not OK is ignored, and result codes other
     * than 1 and 2 only trigger onParentLockPassed.
     */
    private val parentLockLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.isOk()) {
                viewModel.onParentLockPassed()
                // 1: purchase flow, 2: subscription management
                when (ParentLockActivity.getResultCode(result.data)) {
                    1 -> viewModel.startPurchase(requireActivity())
                    2 ->
                        PurchaseNavigator.createIntent(requireContext())
                            .also(::startActivity)
                }
            }
        }

    override fun createViewModel(): PaywallPresenter {
        val paywallModel =
            requireArguments().getParcelable<PaywallModel>("paywall_model")!!

        return PaywallComponent.builder()
            .appComponent(findComponent<AppComponent>())
            .module(
                PaywallModule(
                    lifecycle,
                    paywallModel,
                    findInParents<InteractionHost>().interaction(),
                    findInParents<BillingHost>().billingManager(),
                ),
            )
            .build()
            .also { it.inject(this) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the injected uiModelProvider, so injection must already have happened during
        // super.onCreate.
        uiModelProvider.restore(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        ComposeView(requireContext()).apply {
            // Ties the composition to the fragment's view lifecycle, so it is disposed when the
            // view is destroyed even if the fragment itself stays alive.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent {
                // A null model means the paywall is still loading; every new state emission
                // recomposes this block.
                val uiModel = viewModel.state.collectAsState().value.model
                Scaffolds.DialogScaffold {
                    val errorState by viewModel.error.collectAsState(initial = null)
                    // Keyed on a Boolean, so the fade runs only when switching between loading and
                    // content, not on every model update. The inner null check keeps the content
                    // branch from drawing with a null model if the model becomes null again while
                    // the old content is fading out.
                    Crossfade(
                        targetState = uiModel != null,
                        modifier = Modifier.fillMaxSize(),
                        label = "PaywallCrossfade",
                    ) { showContent ->
                        if (showContent && uiModel != null) {
                            // The countdown counts as active for any state other than IDLE.
                            // Selecting a redeem code stores it and asks for the parent lock with
                            // code 1, which leads to startPurchase once the lock is passed. A
                            // toggle with reset true starts the countdown, and false stops it.
                            PaywallScreen(
                                model = uiModel,
                                isCountdownActive = countdownTrialInteractor.countdownState.collectAsState().value != CountdownState.IDLE,
                                onClose = { viewModel.onClose() },
                                onRedeemCodeSelected = { code ->
                                    viewModel.selectRedeemCode(code)
                                    parentLockLauncher.launch(
                                        ParentLockActivity.createIntent(
                                            requireContext(),
                                            1,
                                        ),
                                    )
                                },
                                onSkipPurchase = { viewModel.onSkipPurchase() },
                                onCountdownToggled = { reset ->
                                    countdownTrialInteractor.onCountdownToggled()
                                    if (reset) countdownTrialInteractor.onCountdownStarted() else countdownTrialInteractor.onCountdownStopped()
                                },
                                onRedeemCode = { viewModel.onRedeemCode(it) },
                                onLogin = { viewModel.onLogin() },
                                onInfo = {
                                    InfoDialog.newInstance(
                                        requireContext(),
                                        getString(R.string.info_title),
                                        getString(R.string.info_message),
                                        true,
                                    ).show(
                                        childFragmentManager,
                                        InfoDialog::class.java.simpleName,
                                    )
                                },
                                onTermsClicked = {
                                    viewModel.onTermsClicked()
                                    startActivity(
                                        LegalActivity.createIntent(
                                            requireContext(),
                                            LegalPage.TERMS,
                                        ),
                                    )
                                },
                                onPrivacyClicked = {
                                    startActivity(
                                        LegalActivity.createIntent(
                                            requireContext(),
                                            LegalPage.PRIVACY,
                                        ),
                                    )
                                },
                                onManageSubscriptionClicked = {
                                    viewModel.onManageSubscription()
                                    parentLockLauncher.launch(
                                        ParentLockActivity.createIntent(
                                            requireContext(),
                                            2,
                                        ),
                                    )
                                },
                                countdownState = countdownTrialInteractor.countdownState.collectAsState(),
                                onAnimationCompleted = countdownTrialInteractor::onAnimationCompleted,
                                onCountdownCompleted = countdownTrialInteractor::onCountdownCompleted,
                            )
                        } else {
                            // Read from the arguments each time this branch composes. IMAGE shows
                            // the image placeholder; any other type shows the plain progress
                            // indicator.
                            val loadingType =
                                requireArguments().getParcelable<LoadingType>("loadingType")!!

                            if (loadingType == LoadingType.IMAGE) {
                                ImageLoading()
                            } else {
                                ProgressIndicator()
                            }
                        }
                    }
                    // Drawn over the crossfade for as long as the error flow holds a non-null
                    // value. Both confirming and dismissing report the error message back, which
                    // is the only way the dialog is cleared from here.
                    errorState?.let { error ->
                        ErrorDialog(
                            title = errorStringsProvider.get(error.code),
                            confirmText = stringResource(R.string.error_confirm),
                            onConfirm = { viewModel.onError(error.message) },
                            onDismiss = { viewModel.onError(error.message) },
                        )
                    }
                }
            }
        }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved before super so the provider writes into the same bundle that onCreate later hands
        // to restore.
        uiModelProvider.save(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so the callback is removed when the view is destroyed and
        // does not outlive it.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Disabled before re-dispatching so the dispatcher skips this callback and
                    // passes the press to the next handler. Without this, the call below would
                    // re-enter this method endlessly, and the callback stays disabled for the rest
                    // of this view's life.
                    isEnabled = false
                    viewModel.onBackPressed()
                    activity?.onBackPressedDispatcher?.onBackPressed()
                }
            },
        )

        // Back events from the view model are collected only while the view is resumed. Each one
        // is re-dispatched as a real back press, so while the callback above is still enabled it
        // first runs handleOnBackPressed and notifies the view model.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.backEvents().collect {
                    activity?.onBackPressedDispatcher?.onBackPressed()
                }
            }
        }
    }

    override fun onDialogConfirmed(dialogId: Int) {
        // The dialog id is ignored, so confirming any dialog shown from this fragment makes the
        // same call.
        viewModel.onDialogConfirmed()
    }
}
