/*
 * Shows a gender choice as a Compose dialog with female and male options and a skip action, and
 * passes the user's choice to an injected view model. createComponent builds the dependency graph
 * from parent-supplied providers and a module that holds the lifecycle, an interaction from the
 * nearest host and the click source from the arguments. It then injects this fragment and returns
 * the component. viewModel and stringsProvider are lateinit and are read only in onCreateView, so
 * createComponent must run first.
 */
package org.tordanor.tordanor.commonuidata.ui.gender.v2

import clicksource.ClickSource
import strings.ReminderStrings
import strings.StringsModule
import gender.Content
import gender.GenderComponent
import gender.GenderModule
import gender.GenderOption
import gender.GenderViewModel
import injection.Injector
import basefragment.BaseFragment
import interaction.InteractionHost
import components.DataComponentProvider
import components.FeatureComponentProvider
import network.NetworkComponentProvider
import options.OptionDefaults
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import javax.inject.Inject
import scaffold.DialogScaffold

class GenderFragment() : BaseFragment<GenderComponent>() {

    companion object {

        fun createArguments(clickSource: ClickSource): Bundle {
            return bundleOf(
                "extra_source" to clickSource
            )
        }
    }

    /**
     * Throws ClassCastException if Injector.from(this) lacks a provider interface, and throws
     * NullPointerException if the arguments hold no "extra_source".
     */
    override fun createComponent(): GenderComponent {
        val component =
            DaggerGenderFragmentComponent.builder()
                .dataComponent((Injector.from(this) as DataComponentProvider).get())
                .stringsModule((Injector.from(this) as StringsModule).get())
                .featureComponent((Injector.from(this) as FeatureComponentProvider).get())
                .networkComponent((Injector.from(this) as NetworkComponentProvider).get())
                .module(
                    GenderModule(
                        lifecycle = lifecycle,
                        interaction = run {
                            // Nearest parent fragment acting as host, else the activity
                            var host: Any? = parentFragment
                            // Walks up parent fragments until one implements InteractionHost; the
                            // cast holds because only parentFragment values reach it.
                            while (host != null && host !is InteractionHost) {
                                host = (host as Fragment).parentFragment
                            }
                            if (host == null) {
                                // The activity is checked last and gives null if it is not a host.
                                host = requireActivity() as? InteractionHost
                            }
                            // A null here means neither a parent fragment nor the activity is a
                            // host, so creation fails with IllegalStateException.
                            host as? InteractionHost
                                ?: throw IllegalStateException("No interaction " + InteractionHost::class.simpleName + " found in parent fragments or parent activity")
                        }.provideInteraction(),
                        source = requireArguments().getParcelable<ClickSource>("extra_source")!!
                    )
                ).build()

        // Fills viewModel and stringsProvider before the component is returned.
        component.inject(this)

        return component
    }

    @Inject
    lateinit var viewModel: GenderViewModel

    @Inject lateinit var stringsProvider: ReminderStrings

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Disposal follows the view tree's lifecycle, so it tracks the fragment's view rather
            // than the fragment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                DialogScaffold.Scaffold {
                    // The options appear in the order female then male, and each pairs a localized
                    // label with a fixed value "female" or "male". Selecting an option calls
                    // viewModel.onContinue, and skip calls onSkip.
                    Content(
                        title = stringsProvider.title,
                        titleTextStyle = OptionDefaults.titleStyle,
                        listOf(
                            GenderOption(stringsProvider.femaleLabel, "female"),
                            GenderOption(stringsProvider.maleLabel, "male"),
                        ),
                        skipLabel = stringsProvider.skipLabel,
                        onSkip = viewModel::onSkip,
                        onSelect = viewModel::onContinue,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }

}
