package org.tordanor.tordanor.commonuidata.ui.name.v2

import tracking.ClickSource
import strings.StringsModule
import injection.findDependencies
import naming.LocalStrings
import naming.NameModule
import naming.NameViewModel
import naming.ResetEvent
import naming.StringsProvider
import naming.UserIdentifier
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import javax.inject.Inject
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import base.BaseFragment2
import designsystem.DialogScaffold
import interaction.InteractionHost
import components.AnalyticsComponentProvider
import components.DataComponentProvider
import network.NetworkComponentProvider

/**
 * Fragment that hosts the Compose name screen inside a dialog scaffold. Its arguments must come
 * from newInstance, because injection and view creation read the same keys.
 */
class NameFragment : BaseFragment2() {

    companion object {
        fun newInstance(
            userIdentifier: String?,
            clickSource: ClickSource,
            showBack: Boolean = false,
            showSkip: Boolean = false,
            showOptional: Boolean = false,
            openKeyboard: Boolean = false
        ): Bundle {
            // Returns only the arguments Bundle, so the caller attaches it to the fragment. These
            // keys must match the ones read in injectDependencies and onCreateView.
            return bundleOf(
                "user_identifier" to userIdentifier,
                "extra_source" to clickSource,
                "show_back" to showBack,
                "show_skip" to showSkip,
                "show_optional" to showOptional,
                "open_keyboard" to openKeyboard
            )
        }
    }

    @Inject
    lateinit var vm: NameViewModel

    @Inject
    lateinit var stringsProvider: StringsProvider

    /**
     * Performs dependency injection using a component built from various modules and providers.
     */
    override fun injectDependencies() {
        val builder = NameComponent.builder()
            .dataComponent(findDependencies<DataComponentProvider>().dataComponent())
            .stringsComponent(findDependencies<StringsModule>().stringsComponent())
            .networkComponent(findDependencies<NetworkComponentProvider>().networkComponent())
            .analyticsComponent(findDependencies<AnalyticsComponentProvider>().analyticsComponent())
        // The identifier may be null, since newInstance accepts a null userIdentifier.
        val userIdentifier = UserIdentifier(requireArguments().getString("user_identifier"))
        // This is the fragment lifecycle, not the view lifecycle, so the module outlives view
        // recreation.
        val fragmentLifecycle = lifecycle

        // Look for the interaction host in the parent fragments first, then in the activity.
        var parent = parentFragment
        // The nearest ancestor fragment implementing InteractionHost wins. The activity is
        // consulted only when no parent fragment qualifies.
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        // Injection fails fast here if neither a parent fragment nor the activity provides an
        // interaction.
        val host = (parent as? InteractionHost)
            ?: (requireActivity() as? InteractionHost)
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )
        val interaction = host.provideInteraction()

        builder
            .nameModule(
                NameModule(
                    userIdentifier = userIdentifier,
                    lifecycle = fragmentLifecycle,
                    interaction = interaction,
                    source = requireArguments().getParcelable<ClickSource>("extra_source")!!
                )
            )
            .build()
            .inject(this)
    }

    /**
     * Function to create and return view for the Fragment.
     *
     * @param inflater Layout inflater to inflate views
     * @param container ViewGroup to attach the view
     * @param savedInstanceState Saved instance state
     * @return The created view
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Extract parameters from the arguments bundle to control the UI and behavior of the NameScreen.
        val showBack = requireArguments().getBoolean("show_back")
        // A missing key reads as false, which matches the newInstance defaults.
        val showSkip = requireArguments().getBoolean("show_skip")
        val showOptional = requireArguments().getBoolean("show_optional")
        val openKeyboard = requireArguments().getBoolean("open_keyboard")

        // create the ComposeView and apply the Compose content
        return ComposeView(requireContext()).apply {
            // Set composition strategy
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            // Initialize the name text state using `rememberSaveable` to maintain state across configuration changes.
            setContent {
                // initialName is read only on first composition. After recreation the saved text
                // is restored instead of the view model value.
                val valueState = rememberSaveable { mutableStateOf(vm.initialName()) }

                DialogScaffold.Content {
                    // `CompositionLocalProvider` sets the locally available `stringsProvider` for all nested composables.
                    CompositionLocalProvider(
                        LocalStrings provides stringsProvider
                    ) {
                        // Render the NameScreen composable, passing the state and parameters to control its behavior.
                        NameScreen(
                            text = valueState,
                            showBack = showBack,
                            showSkip = showSkip,
                            showOptional = showOptional,
                            openKeyboard = openKeyboard,
                            fragment = this@NameFragment
                        )
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Launch coroutine in the view lifecycle scope
        viewLifecycleOwner.lifecycleScope.launch {
            // Collect only while the fragment's lifecycle is at least RESUMED
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                vm.events()
                    .filterIsInstance<ResetEvent>()
                    .collect {
                        // Reset the state `action` to null.
                        vm.setAction(null)
                    }
            }
        }
    }
}
