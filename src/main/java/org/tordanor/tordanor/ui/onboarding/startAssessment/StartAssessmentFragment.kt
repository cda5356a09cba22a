/*
 * Hosts a Compose screen inside a fragment. inject builds a Dagger component from the app
 * dependency graph, the fragment lifecycle and the host's interaction, then fills in vm. The
 * screen collects vm's topics as state and sends continue and skip taps straight to vm. The
 * viewDestroyed flag is set in onDestroyView, cleared in onCreateView, and read as isInteractive
 * while composing.
 */
package org.tordanor.tordanor.ui.onboarding.startAssessment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import base.BaseFragment2
import di.AppComponent
import injection.daggerAppComponent
import interaction.InteractionHost
import javax.inject.Inject
import modifiers.screenPadding
import scaffold.DialogScaffold
import startassessment.StartAssessmentModule
import startassessment.StartAssessmentScreen
import startassessment.StartAssessmentViewModel

class StartAssessmentFragment : BaseFragment2() {
    @Inject
    lateinit var vm: StartAssessmentViewModel
    /**
     * True only between onDestroyView and the next onCreateView.
     */
    private var viewDestroyed = false
    override fun inject() {
        val builder = DaggerStartAssessmentComponent.builder()
                .dependencyFacade((daggerAppComponent as AppComponent).dependencyGraph)

        // This is the fragment's lifecycle, not the view lifecycle, so it outlives view
        // recreation.
        val lifecycle = lifecycle
        val itr = lookupInteraction<InteractionHost>().provideInteraction()
        builder.navigationModule(StartAssessmentModule(lifecycle, itr)).build().inject(this)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // A recreated view is interactive again.
        viewDestroyed = false
        val context = requireContext()
        val view = ComposeView(context)
        // Disposes the composition when the view tree's lifecycle is destroyed, so each recreated
        // view starts a fresh one.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        view.setContent {
            DialogScaffold.Content {
                // collectAsState recomposes the screen whenever the topics flow emits a new value.
                val topics by vm.topics().collectAsState()
                StartAssessmentScreen(
                        topics = topics,
                        onContinue = vm::onContinue,
                        onSkip = vm::onSkip,
                        modifier = Modifier.screenPadding(),
                        isInteractive = !viewDestroyed,
                )
            }
        }
        // The ComposeView is the entire fragment view, with no XML layout.
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Set after super so the flag marks the view as gone only once teardown has run.
        viewDestroyed = true
    }
}
