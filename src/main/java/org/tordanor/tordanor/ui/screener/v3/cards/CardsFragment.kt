/*
 * Builds the cards screen as Compose dialog content, backed by a presenter that is also a Dagger
 * component. createPresenter finds a ScreenerComponent among parent fragments or the activity, and
 * an InteractionHost the same way. It builds the component from these plus the arguments bundle,
 * then injects the view model and sound manager into the fragment. onCreate prepares the cards
 * sound, the view renders the view model's cards state and forwards user actions, and onDestroy
 * releases the sound manager.
 */
package org.tordanor.tordanor.ui.screener.v3.cards

import screener.ScreenerComponent
import cards.CardsPresenter
import cards.CardsPresenterArgs
import cards.CardsScreen
import cards.CardsViewModel
import source.ClickSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import sound.SingleSoundManager
import res.SoundEvent
import di.ComponentProvider
import base.BaseFragment
import ui.DialogScaffold
import interaction.InteractionHost
import network.NetworkComponentProvider
import injection.Injector
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import javax.inject.Inject

class CardsFragment : BaseFragment<CardsPresenter>() {

    companion object {
        private const val EXTRA_SOURCE = "extra_source"
        private const val EXTRA_INITIAL_PROGRESS =  "extra_inital_progress"

        /**
         * The bundle must become this fragment's arguments, because createPresenter reads both
         * keys back through requireArguments.
         */
        fun createArguments(initialProgress: Float, clickSource: ClickSource): Bundle {
            return bundleOf(
                EXTRA_SOURCE to clickSource,
                EXTRA_INITIAL_PROGRESS to initialProgress
            )
        }
    }

    /**
     * Filled by inject at the end of createPresenter; reading either lateinit field earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: CardsViewModel
    @Inject
    lateinit var singleSoundManager: SingleSoundManager

    override fun createPresenter(): CardsPresenter {

        val builder: DaggerCardsComponent.Builder = DaggerCardsComponent.builder()

        // Nearest parent fragment that owns a component, otherwise the hosting activity
        var componentOwner: Fragment? = parentFragment
        // Climbs one level per pass, so a plain Fragment nested inside a BaseFragment is skipped
        // and the BaseFragment is used; with no qualifying ancestor the loop ends at null.
        while (componentOwner != null && componentOwner !is BaseFragment<*>) {
            componentOwner = componentOwner.parentFragment
        }
        val screenerComponent = if (componentOwner is BaseFragment<*>) {
            // The found ancestor's presenter must implement ScreenerComponent, or this cast throws
            // ClassCastException.
            componentOwner.presenter as ScreenerComponent
        } else {
            val activity = requireActivity()
            // Fallback when no ancestor is a BaseFragment: the activity must expose a component,
            // which must in turn be a ScreenerComponent.
            if (activity !is ComponentProvider) {
                throw IllegalStateException(
                    "No component ${ScreenerComponent::class.simpleName} found in parent fragments or parent activity"
                )
            }
            activity.component as ScreenerComponent
        }

        val componentBuilder = builder
            .screenerComponent(screenerComponent)
            .networkComponent(
                Injector.from(this).let { it as NetworkComponentProvider }.provideNetworkComponent()
            )

        // Nearest parent fragment that hosts the interaction, otherwise the hosting activity
        var interactionOwner: Fragment? = parentFragment
        // This search is separate from the component search, so the interaction may come from a
        // different ancestor than the screener component.
        while (interactionOwner != null && interactionOwner !is InteractionHost) {
            interactionOwner = interactionOwner.parentFragment
        }
        val interactionHost = interactionOwner as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )

        // The `!!` throws if the source was not stored, while getFloat gives 0f when the progress
        // key is absent. Injection runs on the freshly built component before it is returned.
        return componentBuilder
            .args(
                CardsPresenterArgs(
                    lifecycle,
                    interactionHost.provideInteraction(),
                    requireArguments().getParcelable<ClickSource>(EXTRA_SOURCE)!!,
                    requireArguments().getFloat(EXTRA_INITIAL_PROGRESS)
                )
            )
            .build()
            .apply { inject(this@CardsFragment) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the sound manager injected in createPresenter, so that injection must already have
        // happened here.
        singleSoundManager.prepare(SingleSoundManager.Event(SoundEvent.cards))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Disposes the composition when the view tree's lifecycle owner is destroyed, not when the
        // view is detached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

        setContent {
            DialogScaffold.Content {
                // collectAsState recomposes on each state emission, but only the cards part of the
                // state reaches the screen.
                CardsScreen(
                    state = viewModel.state.collectAsState().value.cards,
                    onAnswer = viewModel::onAnswer,
                    onRevert = viewModel::onRevert,
                    onSoundToggle = viewModel::onSoundToggle,
                    playSound = { singleSoundManager.play(SoundEvent.cards) },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases what onCreate prepared; no sound is played after this.
        singleSoundManager.release()
    }
}
