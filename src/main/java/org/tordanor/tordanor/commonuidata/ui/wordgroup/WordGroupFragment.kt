/*
 * Shows a dialog listing word groups from an injected WordGroupViewModel, titled according to how
 * the user arrived. injectDependencies, a hook of BaseFragment2, builds the Dagger component from
 * the app-wide components found through Injector and a WordGroupModule. That module carries the
 * lifecycle, an interaction from the nearest InteractionHost ancestor and the ClickSource from the
 * arguments. onCreateView starts loading, picks the title once and collects the view model's
 * groups as Compose state, so the screen redraws on every new value.
 */
package org.tordanor.tordanor.commonuidata.ui.wordgroup

import strings.StringsModule
import injection.Injector
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import javax.inject.Inject
import wordgroup.LocalWordGroupStrings
import wordgroup.WordGroupModule
import wordgroup.WordGroupScreen
import wordgroup.WordGroupStrings
import wordgroup.WordGroupViewModel
import base.BaseFragment2
import design.Dialogs
import interaction.InteractionHost
import components.AnalyticsComponentProvider
import components.DataComponentProvider
import network.NetworkComponentProvider
import clicks.ClickSource

class WordGroupFragment : BaseFragment2() {

    @Inject
    lateinit var vm: WordGroupViewModel

    @Inject
    lateinit var stringsProvider: WordGroupStrings

    /**
     * This is the only place vm and stringsProvider are assigned, so it must run before
     * onCreateView reads them.
     */
    override fun injectDependencies() {
        DaggerWordGroupComponent.builder()
            .networkComponent((Injector.dependencies(this) as NetworkComponentProvider).networkComponent())
            .dataComponent((Injector.dependencies(this) as DataComponentProvider).dataComponent())
            .analyticsComponent((Injector.dependencies(this) as AnalyticsComponentProvider).analyticsComponent())
            .stringsModule((Injector.dependencies(this) as StringsModule).module())
            .wordGroupModule(
                WordGroupModule(
                    lifecycle = lifecycle,
                    interaction = run {
                        // The nearest parent fragment hosting the interaction, else the activity
                        var parent = parentFragment
                        // Same lookup as the comment above: the first InteractionHost ancestor
                        // wins, and if no fragment is one, the activity is tried and creation
                        // fails if it is not a host.
                        while (parent != null && parent !is InteractionHost) {
                            parent = parent.parentFragment
                        }
                        val host = (parent ?: requireActivity()) as? InteractionHost
                            ?: throw IllegalStateException(
                                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
                            )
                        host.provideInteraction()
                    },
                    source = clickSource
                )
            )
            .build()
            .inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Called on each view creation, so returning from the back stack triggers another load.
        vm.load()

        // Only ONBOARDING gets the onboarding title; every other source falls back to the default.
        // The title is computed once here, outside composition.
        val title = if (clickSource == ClickSource.ONBOARDING) {
            stringsProvider.onboardingTitle()
        } else {
            stringsProvider.defaultTitle()
        }

        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                Dialogs.DialogScaffold {
                    CompositionLocalProvider(LocalWordGroupStrings provides stringsProvider) {
                        // Reading .value subscribes this composition, so WordGroupScreen
                        // recomposes whenever groups() emits a new list.
                        val groups = vm.groups().collectAsState().value
                        WordGroupScreen(
                            newsTypeName = title,
                            groups = groups,
                            onContinue = vm::onContinue
                        )
                    }
                }
            }
        }
    }

    /**
     * The getter re-reads the arguments on each access, and it throws if there are no arguments or
     * the "clickSource" entry is missing.
     */
    private val clickSource get() = requireArguments().getParcelable<ClickSource>("clickSource")!!

    companion object
}
