/*
 * Hosts the parent gate as a Compose dialog inside a fragment. createComponent builds a component
 * from four injected dependencies and a module that carries the lifecycle, the nearest interaction
 * and the code from the arguments, then attaches the component to this fragment. The composed
 * content reads stringsProvider and viewModel, so both must be assigned before the view is
 * created. The code reaches the fragment only through the arguments bundle built by newInstance or
 * createArguments.
 */
package org.tordanor.tordanor.commonuidata.ui.parentgate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import basefragment.BaseFragment
import data.DataComponentProvider
import data.DataDependenciesProvider
import designsystem.Scaffolds
import gate.ParentGateModule
import gate.ParentGatePresenter
import gate.ParentGateViewModel
import injection.Injector
import interaction.Interaction
import interaction.InteractionHost
import network.NetworkComponentProvider
import strings.ReminderStrings
import strings.StringsModule

class ParentGateFragment : BaseFragment<ParentGatePresenter>() {

    // Nearest host in the parent fragments, falling back to the activity.
    private val interaction: Interaction
        get() {
            // The walk starts at the direct parent and climbs outward, and the first
            // InteractionHost found wins. A closer host therefore shadows outer fragments and the
            // activity, such as ParentLockActivity.
            var fragment: Fragment? = parentFragment

            while (fragment != null) {
                if (fragment is InteractionHost) {
                    return fragment.provideInteraction()
                } else {
                    fragment = fragment.parentFragment
                }
            }

            val activity = requireActivity()

            if (activity is InteractionHost) {
                return activity.provideInteraction()
            }

            // The exception is thrown from the getter, so createComponent fails when neither a
            // parent fragment nor the activity is a host.
            throw IllegalStateException("No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity")
        }

    /**
     * The interaction getter runs here, when the component is created. requireArguments throws if
     * the fragment has no arguments, and getInt returns 0 when KEY_CODE is absent.
     */
    override fun createComponent(): ParentGatePresenter {
        val strings = (Injector.get(this) as StringsModule).component()
        val data = (Injector.get(this) as DataDependenciesProvider).component()
        val network = (Injector.get(this) as NetworkComponentProvider).component()
        val dataComponent = (Injector.get(this) as DataComponentProvider).component()

        return ParentGateComponent.builder()
            .strings(strings)
            .data(data)
            .network(network)
            .dataComponent(dataComponent)
            .params(
                ParentGateModule(
                    lifecycle,
                    interaction,
                    requireArguments().getInt(KEY_CODE)
                )
            )
            .build()
            .also { it.attach(this) }
    }

    /**
     * Both fields are read during composition, and reading either before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stringsProvider: ReminderStrings
    lateinit var viewModel: ParentGateViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, so it
            // follows the fragment's view lifecycle and not window detachment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                Scaffolds.DialogScaffold {
                    // A new ParentGateContent is created on each recomposition, which costs little
                    // because it holds only this fragment reference.
                    ParentGateContent(this@ParentGateFragment)()
                }
            }
        }

    companion object {
        /**
         * This key is the same string ParentLockActivity uses for its intent extra, but the two
         * live in separate bundles.
         */
        private const val KEY_CODE = "extra_code"

        fun newInstance(code: Int): ParentGateFragment =
            ParentGateFragment().apply {
                arguments = createArguments(code)
            }

        /**
         * This is public so callers that create the fragment themselves can attach the same
         * arguments that newInstance sets.
         */
        fun createArguments(code: Int): Bundle =
            bundleOf(KEY_CODE to code)
    }
}
