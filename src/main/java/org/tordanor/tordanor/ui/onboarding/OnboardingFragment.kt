/*
 * Hosts the onboarding flow in a nested navigation host and turns each user action callback into
 * an interaction event. Each callback, such as onNextStep or onSignUp, passes a fixed event to
 * dispatchEvent, which resets the view model on Reset and navigates through each command the
 * resolver returns. On first creation it may skip ahead: a logged-in stored account dispatches
 * AccountStored; otherwise, on the start screen, a stored account with remote ids jumps to the
 * paywall. Each destination change records the destination id in the view model and updates the
 * visibility and progress of the progress bar and back button.
 */
package org.tordanor.tordanor.ui.onboarding

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import base.BaseFragment
import databinding.FragmentOnboardingBinding
import deeplink.Deeplink
import deeplink.DeeplinkInterceptor
import di.AppComponent
import eventbus.EventSubject
import eventbus.EventSubjects
import facecapture.ContinueActions
import facecapture.FaceCaptured
import facecapture.OnboardingStep
import finish.Finish
import finish.OnboardingActions
import finish.Retry
import injection.Injector
import interaction.Interaction
import interaction.InteractionEvent
import interaction.InteractionHost
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import logging.Logger
import navigation.NavigationArgs
import navigation.NavigationCommand
import navigation.NavigationDelegate
import navigationresolver.NavigationResolver
import nextstep.Login
import nextstep.NextStep
import nextstep.NextStepActions
import onboardingflow.OnboardingPresenter
import onboardingflow.OnboardingPresenterModule
import onboardingflow.OnboardingViewModel
import org.tordanor.tordanor.manager.billing.BillingHost
import org.tordanor.tordanor.manager.billing.BillingManager
import org.tordanor.tordanor.models.ContentDataManager
import org.tordanor.tordanor.ui.paywall.PaywallFragment
import paywallflow.AccountStored
import paywallflow.PaywallModel
import progress.ProgressControl
import reminder.Continue
import reminder.PaywallRequested
import reminder.ReminderHost
import res.R
import reset.Reset
import signup.SignUp
import signup.SignUpActions
import skip.BackPressed
import skip.PermissionRequested
import skip.SkipActions
import skip.SkipStep
import touchtarget.TouchTarget
import viewextensions.setVisible
import viewutils.TouchTargetExpander

class OnboardingFragment :
    BaseFragment<OnboardingPresenter>(),
    InteractionHost,
    Interaction,
    BillingHost,
    OnboardingActions,
    NextStepActions,
    SkipActions,
    SignUpActions,
    ContinueActions,
    ReminderHost {

    /**
     * Takes the current destination id on each navigation change, is reset on Reset events, and
     * restarts when going back reaches the start destination.
     */
    lateinit var viewModel: OnboardingViewModel

    /**
     * Runs navigation commands through the controller provider set in onViewCreated, which throws
     * a NullPointerException if a command arrives after onDestroyView.
     */
    lateinit var navigationDelegate: NavigationDelegate

    /**
     * Maps each interaction event to a list of navigation commands and supplies the graph's start
     * destination.
     */
    lateinit var navigationResolver: NavigationResolver

    lateinit var billing: BillingManager

    /**
     * Used only to build the paywall arguments when a stored account with remote ids is found.
     */
    lateinit var paywallModel: PaywallModel

    lateinit var deeplinkInterceptor: DeeplinkInterceptor

    /**
     * Created once per fragment instance, so it outlives view recreation, unlike the binding and
     * controller.
     */
    private val eventSubject: EventSubject<Any> = EventSubjects.create()

    /**
     * Valid only between onCreateView and onDestroyView; the !! throws outside that window.
     */
    private val binding get() = _binding!!

    private val navController get() = _navController!!

    private var _navController: NavController? = null

    private var _binding: FragmentOnboardingBinding? = null

    /**
     * Acts only on the start destination, so a later screen is never redirected. Accounts are
     * checked in the order accounts() returns them, and the first whose remoteAccountId differs
     * from the fixed default id triggers the paywall and returns true. No accounts, or only
     * default ones, give false.
     */
    private fun navigateIfAccountStored(): Boolean {
        if (navController.currentDestination?.id == R.id.startFragment) {
            Logger.info("current destination is start fragment")

            // use closes the manager even on the early return from inside the loop.
            ContentDataManager.getInstance().use {
                for (account in it.accounts()) {
                    // Any account other than the default one carries remote ids.
                    if (account.remoteAccountId != "d3fault490-450a-43f3-bbae-fdd515d9cc40") {
                        Logger.info("has stored account with remote ids. Go to login/signup")

                        navigationDelegate.navigate(
                            NavigationCommand.Navigate(
                                R.id.paywallFragment,
                                PaywallFragment.createArguments(paywallModel),
                                NavigationArgs.empty().i(R.id.onboardingGraph, true).a()
                            )
                        )

                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * A null stored account counts as not logged in; on true the resolver picks the destination
     * for AccountStored.
     */
    private fun checkAccountLogin(): Boolean {
        val hasLoggedIn = ContentDataManager.getInstance().use {
            val account = it.storedAccount()
            account?.hasAuthentication() == true
        }

        if (hasLoggedIn) {
            dispatchEvent(AccountStored)
            return true
        }

        return false
    }

    /**
     * Runs only on a fresh creation, so a restored fragment does not navigate again on top of its
     * saved state. The login check runs first, so an authenticated account wins over the remote-id
     * check.
     */
    private fun handleInitialNavigation(savedInstanceState: Bundle?) {
        // Should create navigation only once.
        if (savedInstanceState == null) {
            var navigated = checkAccountLogin()

            if (!navigated) {
                navigated = navigateIfAccountStored()
            }

            Logger.info("Navigated to destinations onCreate: $navigated")
        }
    }

    /**
     * A control is shown only if it is listed; an empty list hides both.
     */
    private fun updateControlsVisibility(controlsVisibility: List<ProgressControl>) {
        binding.progress.setVisible(controlsVisibility.contains(ProgressControl.PROGRESS_BAR))
        binding.backButton.setVisible(controlsVisibility.contains(ProgressControl.BACK))
    }

    override fun onPaywallRequested() {
        dispatchEvent(PaywallRequested)
    }

    override fun onStepChanged(step: OnboardingStep) {
    }

    override fun onLoading() {
    }

    /**
     * The walk starts at parentFragment, so this fragment never finds itself as the host; it stops
     * at the first ancestor that is an InteractionHost and falls back to the activity. With no
     * host anywhere it throws IllegalStateException, and the built presenter is attached to this
     * fragment before being returned.
     */
    override fun createPresenter(): OnboardingPresenter {
        val builder = OnboardingComponent.builder()
            .dependencies((Injector.getComponent(this) as AppComponent).onboardingDependencies())

        // Look up the interaction host in the parent fragments first, then in the activity.
        var parent: Fragment? = parentFragment
        var host: InteractionHost? = null
        while (parent != null) {
            if (parent is InteractionHost) {
                host = parent
                break
            }
            parent = parent.parentFragment
        }
        if (host == null) {
            // as? yields null instead of throwing when the activity is not a host.
            host = requireActivity() as? InteractionHost
        }
        val interactionHost = host ?: throw IllegalStateException(
            "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
        )

        return builder
            .presenterModule(
                OnboardingPresenterModule(
                    lifecycle, interactionHost.getEventHandler()
                )
            )
            .build()
            .also { it.attach(this) }
    }

    override fun onRetry() {
        dispatchEvent(Retry)
    }

    override fun onSkipStep() {
        dispatchEvent(SkipStep)
    }

    override fun getEventSubject(): EventSubject<Any> {
        return eventSubject
    }

    override fun onFaceCaptured(faceCaptured: Boolean) {
        dispatchEvent(FaceCaptured)
    }

    override fun onNextStep() {
        dispatchEvent(NextStep)
    }

    override fun onContinue() {
        dispatchEvent(Continue)
    }

    override fun onFinish() {
        dispatchEvent(Finish)
    }

    override fun onBackPressed() {
        dispatchEvent(BackPressed)
    }

    override fun getBillingManager(): BillingManager {
        return billing
    }

    override fun onDismiss() {
    }

    override fun onSkipNotImplemented() {
        Logger.info("Skip Not Implemented")
    }

    override fun onSignUp() {
        dispatchEvent(SignUp)
    }

    override fun onLogin() {
        dispatchEvent(Login)
    }

    override fun getEventHandler(): Interaction {
        return this
    }

    override fun onPermissionRequested() {
        dispatchEvent(PermissionRequested)
    }

    /**
     * Reset is handled twice: the view model is reset first, then the event still goes to the
     * resolver like any other. Commands run in list order; an empty list does nothing.
     */
    override fun dispatchEvent(event: InteractionEvent) {
        Logger.info("onEvent: $event")

        if (event is Reset) {
            viewModel.reset()
        }

        navigationResolver.resolve(event).forEach {
            navigationDelegate.navigate(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentOnboardingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both are cleared so the fragment does not hold the destroyed view hierarchy.
        _binding = null
        _navController = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        parentFragmentManager.beginTransaction()
            .y(this@OnboardingFragment)
            .commit()

        // The cast throws if the layout lacks a NavHostFragment with this id.
        _navController = (childFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController
        // The deeplink is intercepted once, then removed from the arguments, so a recreated view
        // does not handle it again.
        val deeplink = arguments?.getParcelable<Deeplink>(ARG_DEEPLINK_DESTINATION)
        if (deeplink != null) {
            deeplinkInterceptor.intercept(deeplink)
            arguments?.remove(ARG_DEEPLINK_DESTINATION)
        }

        // The provider, graph and back callback are set before handleInitialNavigation, because
        // that step may already navigate through the delegate.
        navigationDelegate.setNavControllerProvider { provideNavController(this) }
        navigationDelegate.bindGraph(R.navigation.onboarding, navigationResolver.startDestination())
        navigationResolver.setOnBackDestinationStart { onBackDestinationStart(this) }

        handleInitialNavigation(savedInstanceState)

        val rootView = binding.root
        val progressBar = binding.progress
        val backButton = binding.backButton
        TouchTargetExpander.expand(rootView, TouchTarget(progressBar), TouchTarget(backButton))
        // Both controls start at alpha 0, and no code in this class raises it again.
        backButton.alpha = 0f
        progressBar.alpha = 0f

        // Registered after the initial navigation; NavController calls a newly added listener at
        // once with the current destination, so the controls match it immediately.
        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            onDestinationChanged(this, controller, destination, arguments)
        }

        binding.backButton.setOnClickListener { onBackClicked(this, it) }
    }

    companion object {

        private const val ARG_DEEPLINK_DESTINATION = "extra_deeplink_destination"

        /**
         * Builds the bundle that onViewCreated reads under the same key.
         */
        fun createArguments(destination: Deeplink): Bundle {
            return bundleOf(
                ARG_DEEPLINK_DESTINATION to destination
            )
        }

        private fun provideNavController(fragment: OnboardingFragment) = fragment.navController

        /**
         * Called by the resolver when going back reaches the start destination.
         */
        private fun onBackDestinationStart(fragment: OnboardingFragment) {
            fragment.viewModel.start()
        }

        /**
         * Controls come from the destination arguments under progress_controls_visibility and fall
         * back to ProgressControl.defaultVisibility when absent or when arguments is null.
         * Progress is passed on only when the bar is listed: PROGRESS_BAR with nav_progress 0.4
         * passes 0.4 to animateProgress, while a missing nav_progress passes 0.
         */
        private fun onDestinationChanged(
            fragment: OnboardingFragment,
            controller: NavController,
            destination: NavDestination,
            arguments: Bundle?,
        ) {
            fragment.viewModel.destination = destination.id

            val controlsVisibility =
                arguments?.getParcelableArrayList<ProgressControl>("progress_controls_visibility")
                    ?: ProgressControl.defaultVisibility

            fragment.updateControlsVisibility(controlsVisibility)

            if (controlsVisibility.contains(ProgressControl.PROGRESS_BAR)) {
                fragment.binding.progress.animateProgress(
                    arguments?.getFloat("nav_progress", 0f) ?: 0f
                )
            }
        }

        private fun onBackClicked(fragment: OnboardingFragment, view: View) {
            // A long-press haptic plays before the controller call, on every click.
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            fragment.navController.T()
        }
    }
}
