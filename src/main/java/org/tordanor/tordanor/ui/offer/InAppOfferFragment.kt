/*
 * Runs the offer flow inside a nested navigation host. inject builds the offer component and keeps
 * the parent Interaction, onViewCreated hands the offer type to OfferPresenter, and the show
 * methods load offer_navigation with a start screen and PaywallArgs. Answers from the question
 * screen go to the presenter and then on to the paywall. Dismiss and Answer events are passed up
 * to the parent as NavigateHome and AnswerSubmitted, and presenter and billing are set only in
 * inject.
 */
package org.tordanor.tordanor.ui.offer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import basefragment.BaseFragment2
import cd.f_2
import cd.h_2
import databinding.FragmentOfferBinding
import di.AppComponent
import inappoffer.InAppOffer
import injection.Injector
import interactions.Interaction
import interactions.InteractionEvent
import interactions.InteractionHost
import javax.inject.Inject
import androidx.navigation.NavController
import offerflow.AnswerSubmitted
import offerflow.NavigateHome
import offerflow.OfferModule
import offerflow.OfferPresenter
import offerflow.OfferRouter
import org.tordanor.tordanor.manager.billing.BillingListener
import org.tordanor.tordanor.manager.billing.BillingManager
import org.tordanor.tordanor.ui.paywall.PaywallFragment
import paywall.Answer
import paywall.Dismiss
import paywall.PaywallArgs
import question.QuestionInteraction
import res.R
import transitions.TransitionAnimation

class InAppOfferFragment : BaseFragment2(), OfferRouter, QuestionInteraction, Interaction,
    InteractionHost, BillingListener {

    companion object ArgumentsFactory {
        fun createArguments(inAppOffer: InAppOffer): Bundle {
            return bundleOf("extra_offer_type" to inAppOffer)
        }
    }

    /**
     * Holds a value only from onCreateView on, and the binding getter throws whenever it is null.
     */
    private var _binding: FragmentOfferBinding? = null

    private val binding get() = _binding!!

    @Inject
    lateinit var presenter: OfferPresenter

    @Inject
    lateinit var billing: BillingManager

    private lateinit var parentInteraction: Interaction

    override val eventSubject: f_2<Any> = h_2.q()

    /**
     * The lookup runs on each access, and the cast throws if R.id.nav_host_fragment is absent, so
     * this works only once the child fragments exist.
     */
    private val navController: NavController
        get() {
            val navHostFragment = childFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            return navHostFragment.navController
        }

    override val billingManager: BillingManager
        get() {
            return billing
        }

    override val interaction: Interaction
        get() = this

    override fun inject() {
        // Resolved once and kept, so onInteraction can forward events without a lookup for each
        // one.
        parentInteraction = findInteraction<InteractionHost>().interaction

        OfferComponent
            .builder()
            .appComponent((Injector.from(this) as AppComponent).component())
            .offerModule(OfferModule(
                fragment = this,
                lifecycle = lifecycle
            ))
            .build()
            .inject(this)
    }

    override fun showUnsubscribePaywall() {
        val controller = navController
        // Each show method inflates a fresh graph so its start destination can differ, and
        // setGraph then resets the back stack to that start screen, which receives the bundle
        // built from PaywallArgs.
        val graph = controller.navInflater.inflate(R.navigation.offer_navigation)
        graph.setStartDestination(R.id.paywall_fragment)

        controller.setGraph(graph, PaywallFragment.newInstance(PaywallArgs(authToken = "",  InAppOffer.UNSUBSCRIBE)))
    }

    override fun showSoftLockPaywall() {
        val controller = navController
        val graph = controller.navInflater.inflate(R.navigation.offer_navigation)
        graph.setStartDestination(R.id.paywall_fragment)

        controller.setGraph(graph, PaywallFragment.newInstance(PaywallArgs(authToken = "", InAppOffer.SOFT_LOCK)))
    }

    override fun onCancellationAnswer(answer: String) {
        // The answer is reported to the presenter before it is saved, and only then does the flow
        // move on to the paywall.
        presenter.onAnswerSelected(answer)
        presenter.saveAnswer(answer)

        val options = TransitionAnimation.builder()
            .d(true)
            .i(R.id.pop_up_destination, true)
            .a()

        // The paywall opened after an answer always uses FREE_TRIAL_CANCEL, whatever offer started
        // the flow.
        navController.navigate(R.id.paywall_fragment, PaywallFragment.newInstance(PaywallArgs(authToken = "", InAppOffer.FREE_TRIAL_CANCEL)), options)
    }

    override fun onRetentionDismissed() {
        presenter.onRetentionDismissed()
    }

    override fun showFreeTrialPaywall(hasTrialAnswer: Boolean) {
        val args = PaywallArgs(authToken = "", InAppOffer.FREE_TRIAL_CANCEL)

        val controller = navController
        val graph = controller.navInflater.inflate(R.navigation.offer_navigation)
        // Example: with hasTrialAnswer false the flow starts at the question screen, whose answer
        // leads through onCancellationAnswer to the paywall, while true skips straight to the
        // paywall. The same args are passed in both cases.
        graph.setStartDestination(if (hasTrialAnswer) R.id.paywall_fragment else R.id.question_fragment)
        controller.setGraph(graph, PaywallFragment.newInstance(args))
    }

    override fun onInteraction(event: InteractionEvent) {
        when(event) {
            // Dismiss closes the flow through the host's NavigateHome handling, an Answer keeps
            // its text inside AnswerSubmitted, and any other event is dropped.
            Dismiss -> parentInteraction.onInteraction(NavigateHome)
            is Answer -> parentInteraction.onInteraction(AnswerSubmitted(event.answer))
            else -> {}
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentOfferBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the offer stored by createArguments, and requireArguments throws if the fragment
        // was created without arguments.
        presenter.start(requireArguments().getSerializable("extra_offer_type") as InAppOffer)
    }
}
