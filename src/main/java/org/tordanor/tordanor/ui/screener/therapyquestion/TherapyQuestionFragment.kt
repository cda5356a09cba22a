/*
 * Shows the therapy question screen as a Compose view and builds the Dagger component that
 * supplies its view model and sound manager. createComponent walks up the fragment chain to find
 * an InteractionHost, falling back to the activity. It passes that host's listener, the fragment
 * lifecycle and the two arguments written by createArgs into the module, then injects the fields.
 * onCreateView reads those injected fields, so it relies on createComponent having run first. The
 * screen gets its cards from the view model state and sends answer and revert callbacks to the
 * view model, while dismiss only plays a sound.
 */
package org.tordanor.tordanor.ui.screener.therapyquestion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import audio.SoundEffect
import base.BaseFragment
import f0.c0_2
import injection.AppComponentProvider
import interaction.InteractionHost
import javax.inject.Inject
import lookup.ComponentLookup
import sound.SingleSoundManager
import source.ClickSource
import theme.AppTheme
import therapy.TherapyQuestionComponent
import therapy.TherapyQuestionModule
import therapy.TherapyQuestionScreen
import therapy.TherapyQuestionViewModel

class TherapyQuestionFragment : BaseFragment<TherapyQuestionComponent>() {

    @Inject
    lateinit var viewModel: TherapyQuestionViewModel

    @Inject
    lateinit var singleSoundManager: SingleSoundManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, so it follows
            // the fragment's view, which can be destroyed while the fragment stays alive on the
            // back stack.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {
                AppTheme.Theme {
                    // collectAsState on the view model's StateFlow recomposes the screen each time
                    // a new state is emitted.
                    val state = viewModel.state.collectAsState()

                    TherapyQuestionScreen(
                        cards = state.value.cards,
                        onAnswer = viewModel::onAnswer,
                        onRevert = viewModel::onRevert,
                        onDismiss = { singleSoundManager.play(SoundEffect.DISMISS) },
                        modifier = c0_2.a(Modifier)
                    )
                }
            }
        }
    }

    override fun createComponent(): TherapyQuestionComponent {
        val builder = DaggerTherapyQuestionComponent.builder()
            .parent((ComponentLookup.findComponent(this) as AppComponentProvider).appComponent())

        // Nearest parent fragment implementing InteractionHost, else the activity
        var host: Fragment? = parentFragment
        // Stops at the first ancestor that implements InteractionHost. For Activity > A > B >
        // this, where only A implements it, host ends as A. For a top-level fragment the loop
        // never runs and host stays null.
        while (host != null && host !is InteractionHost) {
            host = host.parentFragment
        }
        // Throws only when neither an ancestor fragment nor the activity implements
        // InteractionHost.
        val interactionHost = host as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction " + InteractionHost::class.simpleName + " found in parent fragments or parent activity"
            )

        // requireArguments throws if no arguments were set, and the !! throws if the source is
        // missing, so the fragment must be built with createArgs. A missing age flag reads as
        // false.
        val component = builder
            .module(
                TherapyQuestionModule(
                    lifecycle,
                    interactionHost.listener(),
                    requireArguments().getParcelable<ClickSource>(EXTRA_SOURCE)!!,
                    requireArguments().getBoolean(EXTRA_INCLUDE_AGE_QUESTION)
                )
            )
            .build()

        // Fills the @Inject fields before the component is returned, which makes viewModel and
        // singleSoundManager usable in onCreateView.
        component.inject(this)

        return component
    }

    companion object {
        private const val EXTRA_SOURCE = "extra_source"
        private const val EXTRA_INCLUDE_AGE_QUESTION = "extra_include_age_question"

        /**
         * includeAgeQuestion defaults to false, the same value getBoolean yields when the key is
         * absent.
         */
        fun createArgs(clickSource: ClickSource, includeAgeQuestion: Boolean = false) = bundleOf(
            EXTRA_SOURCE to clickSource,
            EXTRA_INCLUDE_AGE_QUESTION to includeAgeQuestion
        )
    }
}
