/*
 * Builds this fragment's dependency graph from the app-wide component plus a module that carries
 * the fragment's lifecycle and the interaction of the nearest InteractionHost, then injects the
 * presenter into the fragment. The view is only the inflated layout, with no wiring here.
 */
package org.tordanor.tordanor.ui.onboarding.init

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import base.BaseFragment
import databinding.OnboardingInitBinding
import di.AppComponent
import injection.injector
import interaction.InteractionHost
import javax.inject.Inject
import onboardinginit.OnboardingInitComponent
import onboardinginit.OnboardingInitModule
import onboardinginit.OnboardingInitPresenter

class OnboardingInitFragment : BaseFragment<OnboardingInitComponent>() {

    @Inject
    lateinit var presenter: OnboardingInitPresenter

    override fun createComponent(): OnboardingInitComponent {
        val builder = DaggerOnboardingInitComponent.builder()
            .appComponent(injector<AppComponent>().appComponent())

        // Closest parent fragment implementing InteractionHost, otherwise the activity
        var fragment: Fragment? = parentFragment
        // The walk stops at the first ancestor that is a host, so a nearer host always wins over
        // one further up the chain.
        while (fragment != null && fragment !is InteractionHost) {
            fragment = fragment.parentFragment
        }
        // If no ancestor fragment and not the activity is a host, component creation fails with
        // IllegalStateException instead of building a graph without an interaction.
        val host = fragment as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )

        return builder
            .module(OnboardingInitModule(lifecycle, host.interaction))
            .build()
            .also { it.inject(this) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return OnboardingInitBinding.inflate(inflater, container, false).root
    }
}
