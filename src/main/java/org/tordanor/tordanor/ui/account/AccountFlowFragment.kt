/*
 * Hosts the account flow of welcome, sign-up, log-in and parent-gate screens in a child nav host,
 * and relays outcomes upward. In onCreate it finds the nearest InteractionHost among its ancestor
 * fragments or the activity, and keeps that host's interaction for forwarding sign-up and log-in
 * events. It is itself an InteractionHost, handing child screens this fragment as their parent
 * interaction, so parent-gate results come back through onParentEvent and become navigation. The
 * arguments built by createArguments supply the reason, the welcome texts and whether back presses
 * are blocked on the welcome screen.
 */
package org.tordanor.tordanor.ui.account

import account.AccountFlowReason
import account.LogInEvent
import account.SignUpEvent
import accountflow.AccountFlow
import accountnavigation.AccountNavigation
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import base.BaseFragment
import androidx.activity.addCallback
import androidx.activity.OnBackPressedCallback
import cd.f_2
import cd.h_2
import databinding.FragmentAccountFlowBinding
import interaction.Interaction
import interaction.InteractionHost
import interaction.ParentEvent
import androidx.navigation.NavController
import loadtree.LoadTree
import logging.Logger
import navigation.defaultNavOptions
import navigation.defaultNavOptionsBuilder
import org.tordanor.tordanor.commonuidata.ui.parentgate.ParentGateFragment
import org.tordanor.tordanor.ui.onboarding.nav.login.LogInFragment
import org.tordanor.tordanor.ui.onboarding.nav.signup.SignUpFragment
import org.tordanor.tordanor.ui.onboarding.nav.welcome.WelcomeFragment
import parentgate.ParentGateResult
import resources.R

public class AccountFlowFragment : BaseFragment(), AccountFlow, LoadTree, AccountNavigation, InteractionHost, Interaction {

    private var _binding: FragmentAccountFlowBinding? = null
    /**
     * Set in onCreateView; reading it earlier throws.
     */
    private val binding: FragmentAccountFlowBinding get() = _binding!!

    /**
     * Returned by getParentInteraction, so child screens' parent events arrive in this fragment's
     * onParentEvent.
     */
    private val selfParentInteraction: Interaction = this

    private lateinit var parentInteraction: Interaction

    /**
     * Created once per fragment and returned unchanged by getEventFlow, so every caller receives
     * the same instance.
     */
    private val eventFlow: f_2<Any> = h_2.q()

    private lateinit var reason: AccountFlowReason

    private lateinit var backPressedCallback: OnBackPressedCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closest InteractionHost among the parent fragments, else the activity.
        var parent: Fragment? = parentFragment
        // Skips ancestors that are not hosts. The loop stops at the first host, or at null once it
        // passes the outermost fragment.
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        // With no host among the fragments, the activity is tried. An activity that is not a host
        // makes the safe cast null, and the fragment fails at creation.
        val host = (parent ?: requireActivity()) as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )
        parentInteraction = host.getParentInteraction()
        // The reason argument is required, and a bundle without it throws here, so callers must
        // build their arguments with createArguments.
        reason = requireArguments().getParcelable<AccountFlowReason>("reason")!!

        // While this callback is enabled, back presses are ignored. The destination listener
        // set in onViewCreated keeps it enabled only on the welcome screen of a forced flow.
        backPressedCallback = requireActivity().onBackPressedDispatcher
            .addCallback(this) {
                // The fragment is the lifecycle owner, so the callback only receives presses while
                // the fragment is started, and it is removed when the fragment is destroyed.
                Logger.debug("OnBackPressed ignored.")
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentAccountFlowBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The welcome screen receives this fragment's own title, text and showSkip arguments, plus
        // the reason's source under extra_source.
        val welcomeArguments = WelcomeFragment.Companion.createArguments(
            title = requireArguments().getString("title"),
            text = requireArguments().getString("text"),
            showSkip = requireArguments().getBoolean("showSkip"),
            clearArguments = false,
        ).apply {
            putString("extra_source", reason.source)
        }

        val forceWelcome = requireArguments().getBoolean("force")

        // Registered before setGraph, so it also fires for the start destination. Example with
        // force true: the welcome screen enables the callback, moving to sign-up disables it, and
        // popping back to welcome enables it again. With force false it is always disabled.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            backPressedCallback.isEnabled = forceWelcome && destination.id == R.id.welcomeFragment
        }

        // The graph is inflated in code rather than set in XML so that the start destination
        // receives the computed welcome arguments.
        navController.setGraph(
            graph = navController.navInflater.inflate(R.navigation.account_flow),
            startDestinationArgs = welcomeArguments
        )
    }

    override fun getParentInteraction(): Interaction = selfParentInteraction

    override fun getEventFlow(): f_2<Any> = eventFlow

    /**
     * A sign-up request and a completed sign-up both send SignUpEvent, so the parent cannot tell
     * them apart by event type.
     */
    override fun onSignUpRequested() {
        parentInteraction.onParentEvent(SignUpEvent)
    }

    override fun onLogInRequested() {
        parentInteraction.onParentEvent(LogInEvent)
    }

    override fun onSignUpComplete() {
        parentInteraction.onParentEvent(SignUpEvent)
    }

    override fun onLogInComplete() {
        // Nothing happens.
    }

    override fun onFlowDismissed() {
        // Nothing happens.
    }

    override fun onParentEvent(event: ParentEvent) {
        // Only ParentGateResult is handled; other events and other request codes are ignored.
        when (event) {
            is ParentGateResult -> {
                // Request code 1 continues to sign up, 2 to log in.
                when (event.requestCode) {
                    // Popping up to welcome, non-inclusive, removes the gate from the back stack.
                    // Back from sign-up therefore returns to the welcome screen, not to the gate.
                    1 -> navController.navigate(
                        R.id.signUpFragment,
                        SignUpFragment.Companion.createArguments(reason.source),
                        defaultNavOptionsBuilder()
                            .setPopUpTo(R.id.welcomeFragment, false)
                            .build()
                    )

                    2 -> navController.navigate(
                        R.id.logInFragment,
                        LogInFragment.Companion.createArguments(),
                        defaultNavOptionsBuilder()
                            .setPopUpTo(R.id.welcomeFragment, false)
                            .build()
                    )
                }
            }
        }
    }

    /**
     * The same navigation as request code 2, but it skips the parent gate.
     */
    override fun openLogIn() {
        navController.navigate(
            R.id.logInFragment,
            LogInFragment.Companion.createArguments(),
            defaultNavOptionsBuilder()
                .setPopUpTo(R.id.welcomeFragment, false)
                .build()
        )
    }

    override fun openSignUp() {
        navController.navigate(
            R.id.signUpFragment,
            SignUpFragment.Companion.createArguments(reason.source),
            defaultNavOptionsBuilder()
                .setPopUpTo(R.id.welcomeFragment, false)
                .build()
        )
    }

    /**
     * Uses the default options with no pop, so the current screen stays underneath sign-up.
     */
    override fun openSignUpWithoutGate() {
        navController.navigate(
            R.id.signUpWithoutGateFragment,
            null,
            defaultNavOptions()
        )
    }

    /**
     * The codes 1 and 2 given to the gate come back as the ParentGateResult request code, and
     * onParentEvent uses them to pick the destination.
     */
    override fun openParentGateForSignUp() {
        navController.navigate(
            R.id.parentGateFragment,
            ParentGateFragment.Companion.createArguments(1),
            defaultNavOptions()
        )
    }

    override fun openParentGateForSignIn() {
        navController.navigate(
            R.id.parentGateFragment,
            ParentGateFragment.Companion.createArguments(2),
            defaultNavOptions()
        )
    }

    /**
     * Looked up on every access from the child fragment manager. The nav host exists only with the
     * view, so before onViewCreated or after the view is gone the cast fails and throws.
     */
    private val navController: NavController
        get() = (childFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController

    public companion object {

        /**
         * Creates arguments for the AccountFlow fragment.
         *
         * @param reason why the flow is being launched.
         * @param title passed on to the welcome screen.
         * @param text passed on to the welcome screen.
         * @param showSkip passed on to the welcome screen.
         * @param force True to ignore back presses while the welcome screen is shown.
         */
        public fun createArguments(
            reason: AccountFlowReason,
            title: String? = null,
            text: String? = null,
            showSkip: Boolean = false,
            force: Boolean = false,
        ) = bundleOf(
            "reason" to reason,
            "title" to title,
            "text" to text,
            "showSkip" to showSkip,
            "force" to force,
        )
    }

}
