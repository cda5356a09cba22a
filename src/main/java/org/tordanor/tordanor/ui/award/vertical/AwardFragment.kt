/*
 * Hosts the award screen in Compose, rendering a view model's state inside a dialog scaffold and
 * supplying a sound player to the screen through a composition local. Injection builds a component
 * from the data, content and view-model components plus a module carrying the fragment lifecycle,
 * the interaction from the nearest InteractionHost and the AwardModel from the arguments. The
 * sound player lives for the whole fragment, prepared in onCreate and released in onDestroy, while
 * the composition is tied only to the view.
 */
package org.tordanor.tordanor.ui.award.vertical

import Ye.Injector
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import ff.ContentComponentProvider
import javax.inject.Inject
import kh.ViewModelComponentProvider
import nh.AwardModel
import nh.AwardModule
import nh.AwardScreen
import nh.AwardSoundPlayer
import nh.AwardViewModel
import of.BaseFragment2
import qf.DialogScaffold
import rg.InteractionHost
import tg.DataComponentProvider

class AwardFragment : BaseFragment2() {

    @Inject
    lateinit var vm: AwardViewModel

    @Inject
    lateinit var awardSoundPlayer: AwardSoundPlayer

    override fun injectDependencies() {
        val dataProvider = Injector.componentProvider(this) as DataComponentProvider

        AwardComponent.builder()
            .dataComponent(dataProvider.dataComponent())
            .contentComponent((Injector.componentProvider(this) as ContentComponentProvider).contentComponent())
            .viewModelComponent((Injector.componentProvider(this) as ViewModelComponentProvider).viewModelComponent())
            .module(
                AwardModule(
                    lifecycle,
                    interactionHost().interaction(),
                    checkNotNull(requireArguments().getParcelable(KEY_MODEL))
                )
            )
            .build()
            .inject(this)
    }

    // Looks for the interaction host in the parent fragments first, then in the activity
    private fun interactionHost(): InteractionHost {
        var parent: Fragment? = parentFragment
        while (parent != null) {
            // The nearest ancestor implementing InteractionHost wins, even if an outer fragment
            // also implements it.
            if (parent is InteractionHost) {
                return parent
            }
            parent = parent.parentFragment
        }
        return requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the injected lateinit player, so injection must have run by the time super.onCreate
        // returns, or this throws UninitializedPropertyAccessException.
        awardSoundPlayer.prepare()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the fragment's view lifecycle is destroyed, so a
            // recreated view gets a fresh composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {
                // Each new state the view model emits triggers recomposition with the latest
                // palette and dialog.
                val model = vm.state.collectAsState().value

                // Only composables inside this provider see awardSoundPlayer through
                // AwardScreen.locals.
                CompositionLocalProvider(AwardScreen.locals provides awardSoundPlayer) {

                    DialogScaffold.Content {
                        AwardScreen.Content(palette = model.palette, dialog = model.dialog, dismissAward = { vm.dismissAward() })
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        awardSoundPlayer.onDestroy()
    }

    companion object {

        private const val KEY_MODEL = "model"

        /**
         * Returns only the arguments bundle; the caller attaches it to a fragment instance.
         */
        fun newInstance(model: AwardModel): Bundle {
            return bundleOf(
                KEY_MODEL to model
            )
        }
    }
}
