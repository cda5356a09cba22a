/*
 * Shows a birth-date dialog in Compose and connects an injected view model to the date picker and
 * to the continue and skip actions. inject builds a component from the parent-supplied providers
 * and a module that holds the lifecycle, an interaction from the nearest host and the click source
 * from the arguments. vm and stringsProvider are lateinit, so inject must run before onCreateView
 * reads them. createArguments builds the bundle that both methods read.
 */
package org.tordanor.tordanor.commonuidata.ui.birthdate.v2

import clicksource.ClickSource
import strings.ReminderStrings
import strings.StringsModule
import birthdate.BirthDateModule
import birthdate.BirthDateViewModel
import birthdate.Content
import birthdate.stringsLocal
import injection.Injector
import basefragment.BaseFragment2
import interaction.InteractionHost
import components.DataComponentProvider
import components.FeatureComponentProvider
import network.NetworkComponentProvider
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tsongkha.spinnerdatepicker.DatePicker
import java.time.LocalDate
import javax.inject.Inject
import scaffold.DialogScaffold

class BirthDateFragment : BaseFragment2() {


    companion object {

        fun createArguments(clickSource: ClickSource, showSkip: Boolean = false): Bundle {
            return bundleOf(
                "extra_source" to clickSource,
                "show_skip" to showSkip
            )
        }
    }

    @Inject lateinit var stringsProvider: ReminderStrings

    @Inject
    lateinit var vm: BirthDateViewModel

    /**
     * Each provider cast throws ClassCastException if Injector.from(this) lacks that interface.
     * The "extra_source" lookup throws if the arguments were not built by createArguments.
     */
    override fun inject() {
        val component =
            BirthDateComponent.builder()
                .dataComponent((Injector.from(this) as DataComponentProvider).get())
                .stringsModule((Injector.from(this) as StringsModule).get())
                .featureComponent((Injector.from(this) as FeatureComponentProvider).get())
                .networkComponent((Injector.from(this) as NetworkComponentProvider).get())
                .module(
                    BirthDateModule(
                        lifecycle = lifecycle,
                        interaction = run {
                            // Nearest parent fragment acting as host, else the activity
                            var host: Any? = parentFragment
                            // Walks up parent fragments until one implements InteractionHost. The
                            // Fragment cast holds because only parentFragment values are assigned
                            // inside the loop.
                            while (host != null && host !is InteractionHost) {
                                host = (host as Fragment).parentFragment
                            }
                            // If no parent fragment is a host, the activity is tried instead, and
                            // this gives null when the activity is not a host.
                            if (host == null) {
                                host = requireActivity() as? InteractionHost
                            }
                            // A null at this point means no host exists anywhere above, so
                            // injection fails with IllegalStateException.
                            host as? InteractionHost
                                ?: throw IllegalStateException("No interaction " + InteractionHost::class.simpleName + " found in parent fragments or parent activity")
                        }.provideInteraction(),
                        source = requireArguments().getParcelable<ClickSource>("extra_source")!!
                    )
                ).build()

        component.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // getBoolean returns false when "show_skip" is missing, which matches the default in
        // createArguments.
        val showSkip = requireArguments().getBoolean("show_skip")

        return ComposeView(requireContext()).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, so it
            // follows the fragment's view and not the fragment itself.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                DialogScaffold.Scaffold {
                    // Makes stringsProvider available to Content and its children through
                    // stringsLocal.
                    CompositionLocalProvider(stringsLocal provides stringsProvider) {
                        // collectAsState recomposes the dialog whenever dateFlow emits. The picker
                        // callback treats the month as zero-based, so year 1990, month 0, day 15
                        // becomes 1990-01-15.
                        Content(
                            vm.dateFlow.collectAsState().value,
                            vm::onContinue,
                            vm::onSkip,
                            { _: DatePicker?, year: Int, month: Int, day: Int ->
                                val date = LocalDate.of(year, month + 1, day)
                                vm.onDateSelected(date)
                            },
                            showSkip = showSkip,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }
    }


}
