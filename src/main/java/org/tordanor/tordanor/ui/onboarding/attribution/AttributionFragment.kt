/*
 * Shows the attribution screen in Compose, crossfading from a loading screen to the content once
 * the view model's state becomes AttributionModel.Data. Its dependencies come from a Dagger
 * component built in createComponent. That component takes the app component from the parent
 * application and an interaction listener from the nearest InteractionHost ancestor. The view
 * model is injected there, so createComponent must run before onCreateView reads it. User actions
 * on the screen go straight to view model methods.
 */
package org.tordanor.tordanor.ui.onboarding.attribution

import attribution.AttributionComponent
import attribution.AttributionModule
import attribution.AttributionScreen
import attribution.AttributionViewModel

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

import base.BaseInjectedFragment

import designsystem.AppTheme
import designsystem.LoadingScreen

import di.AppComponentProvider

import javax.inject.Inject

import onboardingflow.InteractionHost

import util.parentApp

class AttributionFragment : BaseInjectedFragment<AttributionComponent>() {

    /**
     * Only set by the inject call at the end of createComponent.
     */
    @Inject
    lateinit var viewModel: AttributionViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Collecting the state flow recomposes this content on every emission, and the
                // latest value is read before the Crossfade.
                val data = viewModel.state.collectAsState().value
                AppTheme {
                    // The target is a Boolean, so the crossfade animates only when loading flips
                    // to loaded or back, not when the Data itself changes.
                    Crossfade(
                        targetState = data is AttributionModel.Data,
                        modifier = Modifier.fillMaxSize(),
                        label = "AttributionCrossfade",
                    ) { isLoaded ->
                        when {
                            isLoaded -> {
                                val model = data as AttributionModel.Data
                                // Attribution and redeem info come from the loaded model; every
                                // callback is a reference to a view model method.
                                AttributionScreen(
                                    attribution = model.attribution,
                                    onAttributionSet = viewModel::onAttributionSet,
                                    onSkip = viewModel::onSkip,
                                    redeemInfo = model.redeemInfo,
                                    onRedeemCodeSubmitted = viewModel::onRedeemCode,
                                )
                            }

                            else -> LoadingScreen()
                        }
                    }
                }
            }
        }

    override fun createComponent(): AttributionComponent {
        // Fails with a ClassCastException if the parent application does not implement
        // AppComponentProvider.
        val builder = DaggerAttributionComponent.builder()
            .appComponent((parentApp() as AppComponentProvider).appComponent())
        // The nearest parent fragment implementing the host is used, otherwise the activity.
        var parent = parentFragment
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        val host = (parent ?: requireActivity()) as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )
        // The module receives the fragment's lifecycle and the host's listener; inject(this) fills
        // viewModel before the component is returned.
        return builder
            .module(AttributionModule(lifecycle, host.interactionListener()))
            .build()
            .also { it.inject(this) }
    }
}
