/*
 * Shows the freemium welcome dialog as Compose content driven by an injected RedeemSource.
 * createPresenter builds the injection graph from the app component and a RedeemPresenter made
 * from the fragment lifecycle and the host's interaction, then injects this fragment. vm is only
 * set by that injection, so createPresenter must have run before onCreateView reads it. After the
 * view exists, onViewCreated tells the source the view is ready.
 */
package org.tordanor.tordanor.ui.onboarding.welcomeFreemium

import androidx.compose.foundation.layout.fillMaxSize
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import base.BaseFragment
import di.AppComponent
import freemium.RedeemPresenter
import freemium.RedeemSource
import freemium.WelcomeFreemiumContent
import freemium.WelcomeFreemiumPresenter
import injection.Injector
import interaction.InteractionHost
import javax.inject.Inject
import uikit.DialogScaffold

class WelcomeFreemiumFragment : BaseFragment<WelcomeFreemiumPresenter>() {

    @Inject lateinit var vm: RedeemSource

    override fun createPresenter(): WelcomeFreemiumPresenter {
        // The built component is returned as the presenter, and it injects vm into this fragment
        // before returning.
        return WelcomeFreemiumComponent.builder()
            .appComponent((Injector.from(this) as AppComponent).provideComponent())
            .module(
                RedeemPresenter(
                    lifecycle, findInteractionInHierarchy(InteractionHost::class)
                        .interaction()
                )
            )
            .build().also { p -> p.inject(this) }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return ComposeView(requireContext()).apply {
            // Ties disposal to the view tree lifecycle, so the composition and its collectAsState
            // collection end with the fragment's view rather than the fragment itself.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {

                DialogScaffold.Content {

                    WelcomeFreemiumContent(
                        !vm.isLoggedIn().collectAsState().value,
                        vm::onContinue,
                        vm::onLogin,
                        Modifier.fillMaxSize()
                    )
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called after super, so the view hierarchy is attached before the source is told the view
        // is ready.
        vm.onViewReady()
    }
}
