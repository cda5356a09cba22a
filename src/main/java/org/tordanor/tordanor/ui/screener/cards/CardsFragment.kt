/*
 * Hosts the cards screen as a Compose view whose state comes from an injected view model and whose
 * card sound comes from an injected sound manager. createArguments packs the click source and
 * starting progress into the bundle that createViewModel later unpacks into CardsParams, together
 * with the fragment lifecycle and the listener of the nearest interaction host. The sound is
 * prepared in onCreate, played on each sound event from the screen and reset in onDestroy, so it
 * follows the fragment rather than its view.
 */
package org.tordanor.tordanor.ui.screener.cards

import Uf.Injection
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import dm.SoundEvent
import eg.SingleSoundManager
import f0.appSystemWindowInsets
import ig.ComponentHost
import il.LanguagesComponent
import javax.inject.Inject
import jg.BaseFragment
import jl.CardsParams
import jl.CardsScreen
import jl.CardsViewModel
import jl.CardsViewModelImpl
import lg.ScreenerTheme
import oh.InteractionHost
import tf.CoreEntryPoint
import wf.ClickSource

class CardsFragment : BaseFragment<CardsViewModelImpl>() {

    companion object {

        private const val EXTRA_SOURCE = "extra_source"
        private const val EXTRA_INITIAL_PROGRESS = "extra_inital_progress"

        /**
         * The click source is stored as a Parcelable and must be supplied, because createViewModel
         * reads it back with a non-null assertion; a missing progress reads back as 0f.
         */
        fun createArguments(initialProgress: Float, clickSource: ClickSource) = bundleOf(
            EXTRA_SOURCE to clickSource,
            EXTRA_INITIAL_PROGRESS to initialProgress
        )
    }

    @Inject
    lateinit var singleSoundManager: SingleSoundManager

    @Inject
    lateinit var viewModel: CardsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lateinit singleSoundManager must already be injected here, or reading it throws
        // UninitializedPropertyAccessException.
        singleSoundManager.prepare(SingleSoundManager.Source(SoundEvent.CARD))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Ties disposal to the view's lifecycle owner, so a view recreated for the same
            // fragment starts a fresh composition instead of reusing one bound to the old view.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )

            setContent {
                ScreenerTheme.Content {
                    // Recomposes CardsScreen on every state emission; answer, revert and
                    // sound-toggle go straight to the view model, while the sound event is handled
                    // here in the fragment.
                    val state by viewModel.state.collectAsState()
                    CardsScreen(
                        cards = state.cards,
                        onAnswer = viewModel::onAnswer,
                        onRevert = viewModel::onRevert,
                        onSoundToggle = viewModel::onSoundToggle,
                        onSoundEvent = { singleSoundManager.play(SoundEvent.CARD) },
                        modifier = Modifier.appSystemWindowInsets()
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        singleSoundManager.reset()
    }

    override fun createViewModel(): CardsViewModelImpl {
        // Nearest parent fragment providing a component, otherwise the hosting activity.
        val languagesComponent: LanguagesComponent = run {
            var parent = parentFragment
            while (parent != null) {
                // Stops at the first BaseFragment ancestor; if its component is not a
                // LanguagesComponent, the cast throws ClassCastException instead of searching
                // further up.
                if (parent is BaseFragment<*>) return@run parent.component() as LanguagesComponent
                parent = parent.parentFragment
            }
            val activity = requireActivity()
            if (activity !is ComponentHost) {
                throw IllegalStateException(
                    "No component " + LanguagesComponent::class.simpleName +
                        " found in parent fragments or parent activity"
                )
            }
            activity.provideComponent() as LanguagesComponent
        }

        val builder = CardsInjector.builder()
            .languagesComponent(languagesComponent)
            .coreComponent((Injection.entryPoint(this) as CoreEntryPoint).coreComponent())

        // This walk is separate from the one above because the interaction host may be a different
        // ancestor than the component provider; finding neither a parent nor an activity host ends
        // in the IllegalStateException below.
        val interactionHost: InteractionHost = run {
            var parent = parentFragment
            while (parent != null) {
                if (parent is InteractionHost) return@run parent
                parent = parent.parentFragment
            }
            requireActivity() as? InteractionHost
        } ?: throw IllegalStateException(
            "No interaction " + InteractionHost::class.simpleName +
                " found in parent fragments or parent activity"
        )

        return builder
            .params(
                CardsParams(
                    lifecycle,
                    interactionHost.getInteractionWrapped(),
                    requireArguments().getParcelable<Parcelable>(EXTRA_SOURCE)!! as ClickSource,
                    requireArguments().getFloat(EXTRA_INITIAL_PROGRESS)
                )
            )
            .build()
            .apply { attach(this@CardsFragment) }
    }
}
