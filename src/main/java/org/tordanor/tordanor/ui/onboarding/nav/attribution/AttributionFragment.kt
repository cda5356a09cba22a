/*
 * Shows the attribution step of onboarding as Compose content inside a dialog scaffold. The
 * fragment resolves the nearest InteractionHost, builds its component with that host's interaction
 * and its own lifecycle, and injects the view model. The composition observes the view model's
 * uiState and crossfades between a loading page and the attribution page. Continue, skip and
 * redeem-code actions on that page go straight back to the view model as method references, so
 * state flows down from the view model and user actions flow back up to it.
 */
package org.tordanor.tordanor.ui.onboarding.nav.attribution

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.animation.Crossfade
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import attribution.AttributionComponent
import attribution.AttributionModule
import attribution.AttributionPage
import attribution.AttributionViewModel
import base.BaseFragment
import components.DialogScaffold
import components.LoadingPage
import di.AppComponent
import injection.injector
import interaction.InteractionHost
import javax.inject.Inject

class AttributionFragment : BaseFragment<AttributionComponent>() {

    @Inject
    lateinit var viewModel: AttributionViewModel

    override fun createComponent(): AttributionComponent {
        val builder = DaggerAttributionComponent.builder()
            .appComponent(injector<AppComponent>().appComponent())

        // Closest parent fragment implementing InteractionHost, otherwise the activity
        var fragment: Fragment? = parentFragment
        while (fragment != null && fragment !is InteractionHost) {
            fragment = fragment.parentFragment
        }
        val host = fragment as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )

        return builder
            .module(AttributionModule(lifecycle, host.interaction))
            .build()
            .also { it.inject(this) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // This strategy ties the composition to the fragment's view rather than to the
            // fragment, so it is disposed when the view is destroyed and rebuilt when the view is
            // recreated.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // collectAsState recomposes this content on each new uiState value; viewModel is
                // lateinit, so injection must already have happened when the content first
                // composes.
                val uiState = viewModel.uiState.collectAsState().value
                DialogScaffold {
                    // The crossfade key is only whether the state is Data, so moving from one Data
                    // state to another does not animate; the page simply recomposes with the new
                    // values.
                    Crossfade(
                        targetState = uiState is AttributionModel.Data,
                        modifier = Modifier.fillMaxSize(),
                        label = "AttributionCrossfade",
                    ) { hasAttributionData ->
                        // While fading out to loading, the old true branch is composed with the new
                        // state, which shows loading too.
                        if (hasAttributionData && uiState is AttributionModel.Data) {
                            // Attributions and emailAddress are read from the same Data value, so
                            // both always come from one uiState snapshot.
                            AttributionPage(
                                attributions = (uiState as AttributionModel.Data).attributions,
                                onContinueClicked = viewModel::onAttributionSet,
                                onSkipClicked = viewModel::onSkip,
                                emailAddress = uiState.emailAddress,
                                onRedeemCodeClicked = viewModel::onRedeemCode,
                            )
                        } else {
                            // Covers every state that is not Data, and also the outgoing Data
                            // branch while it fades towards loading.
                            LoadingPage()
                        }
                    }
                }
            }
        }
    }
}
