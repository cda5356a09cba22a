/*
 * Shows a word count screen inside a dialog and forwards the user's selections to an injected
 * RedeemSource. createViewModel builds a Dagger component from app-wide components looked up
 * through Injector, plus a WordCountModule carrying this fragment's lifecycle, an interaction from
 * the nearest InteractionHost ancestor and the ClickSource stored in the arguments. It then
 * injects vm and stringsProvider and returns the component. The Compose view reads both fields,
 * and vm.load() runs once the view exists. createArguments writes the two argument keys that the
 * rest of the class reads back.
 */
package org.tordanor.tordanor.commonuidata.ui.wordcount

import strings.StringsModule
import injection.Injector
import androidx.compose.foundation.layout.fillMaxSize
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import javax.inject.Inject
import wordcount.LocalStringsProvider
import wordcount.RedeemSource
import wordcount.StringsProvider
import wordcount.WordCountComponent
import wordcount.WordCountModule
import wordcount.WordCountScreen
import design.Dialogs
import interaction.InteractionHost
import components.AnalyticsComponentProvider
import components.DataComponentProvider
import network.NetworkComponentProvider
import base.BaseFragment
import clicks.ClickSource

class WordCountFragment : BaseFragment<WordCountComponent>() {

    @Inject
    lateinit var vm: RedeemSource

    @Inject
    lateinit var stringsProvider: StringsProvider

    /**
     * vm and stringsProvider are lateinit and are set only by component.inject(this) here, so any
     * read of them before this method runs throws UninitializedPropertyAccessException.
     * requireArguments() throws if there are no arguments, and the !! on "extra_source" throws if
     * that key is absent.
     */
    override fun createViewModel(): WordCountComponent {
        val component = DaggerWordCountComponent.builder()
            .dataComponent((Injector.dependencies(this) as DataComponentProvider).dataComponent())
            .networkComponent((Injector.dependencies(this) as NetworkComponentProvider).networkComponent())
            .stringsModule((Injector.dependencies(this) as StringsModule).module())
            .analyticsComponent((Injector.dependencies(this) as AnalyticsComponentProvider).analyticsComponent())
            .wordCountModule(
                WordCountModule(
                    lifecycle = this.lifecycle,
                    interaction = run {
                        // The nearest parent fragment hosting the interaction, else the activity
                        var parent = parentFragment
                        // Walks up the parent chain and stops at the first ancestor that is an
                        // InteractionHost. If C sits in B, which is not a host, inside A, which
                        // is, the loop ends at A. If no ancestor is a host, parent becomes null.
                        while (parent != null && parent !is InteractionHost) {
                            parent = parent.parentFragment
                        }
                        // If the activity is not an InteractionHost either, the safe cast yields
                        // null and creation fails here, before any dependency is built.
                        val host = (parent ?: requireActivity()) as? InteractionHost
                            ?: throw IllegalStateException(
                                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
                            )
                        host.provideInteraction()
                    },
                    source = requireArguments().getParcelable("extra_source")!!
                )
            ).build()

        component.inject(this)

        return component
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Ties disposal of the composition to the fragment's view lifecycle rather than to window
        // detachment, so state held in the composition lasts until the view is destroyed.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            Dialogs.DialogScaffold {
                CompositionLocalProvider(LocalStringsProvider provides stringsProvider) {
                    val wordCount = vm.wordCount()
                    // If the key is absent, getBoolean returns false, which matches the default in
                    // createArguments.
                    val showBack = requireArguments().getBoolean("show_back")
                    // Back is delegated to the activity's OnBackPressedDispatcher, so any
                    // registered callbacks get the event before the activity's default handling.
                    WordCountScreen(
                        count = wordCount,
                        modifier = Modifier.fillMaxSize(),
                        showBack = showBack,
                        onClick = { requireActivity().onBackPressedDispatcher.onBackPressed() },
                        onSelected = { vm.select(it) }
                    )
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super and only once the view has been created, so load is called again each
        // time the view is recreated.
        vm.load()
    }

    companion object {

        /**
         * The keys must match those read in createViewModel and onCreateView. ClickSource must be
         * Parcelable, because it is read back with getParcelable.
         */
        fun createArguments(
            clickSource: ClickSource,
            showBack: Boolean = false
        ): Bundle = bundleOf(
            "extra_source" to clickSource,
            "show_back" to showBack
        )
    }
}
