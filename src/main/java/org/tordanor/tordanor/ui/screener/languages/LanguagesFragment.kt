/*
 * Shows the language selection step of the screener in Compose and builds its presenter from a
 * generated Dagger component. createPresenter makes that component depend on two things. The first
 * is a LanguagesComponent taken from the nearest BaseFragment ancestor, or else from the activity.
 * The second is the app dependencies. Presenter args carry the fragment lifecycle, the interaction
 * listener found by a second walk up the parents, and the ClickSource stored by createArguments.
 * Injection fills viewModel, which the composition later reads for its continue handler and its
 * language list.
 */
package org.tordanor.tordanor.ui.screener.languages

import activities.ComponentProvider
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.R
import dependencies.AppDependenciesProvider
import designkit.DesignKitTheme
import designsystem.R as DesignSystemR
import di.getAndroidManager
import fragments.BaseFragment
import interaction.InteractionHost
import javax.inject.Inject
import languagepicker.LanguagesScreen
import languageselection.LanguagesPresenter
import languageselection.LanguagesPresenterArgs
import languageselection.LanguagesViewModel
import screener.LanguagesComponent
import source.ClickSource

class LanguagesFragment : BaseFragment<LanguagesPresenter>() {

    //region Constants & Properties

    @Inject
    lateinit var viewModel: LanguagesViewModel


    //endregion


    companion object {
        /**
         * The key must match the one createPresenter reads; the stored value must be Parcelable
         * for getParcelable to return it.
         */
        fun createArguments(clickSource: ClickSource): Bundle = bundleOf(
            "extra_source" to clickSource
        )
    }

    //region Life Cycle Methods

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                DesignKitTheme.Content {
                    // Labels are passed as resource ids rather than resolved strings, and the
                    // language list comes straight from viewModel.
                    LanguagesScreen(
                        headerItem = R.string.screener_languages_title,
                        bodyItem = DesignSystemR.drawable.ic_languages,
                        subtitle = R.string.screener_languages_subtitle,
                        dismissLabel = R.string.screener_skip,
                        continueLabel = R.string.screener_continue,
                        onButtonClick = viewModel::onContinue,
                        languages = viewModel.languages,
                        modifier = Modifier.navigationBarsPadding(),
                    )
                }
            }
        }
    }

    override fun createPresenter(): LanguagesPresenter {
        val builder = DaggerLanguagesPresenter.builder()

        // Nearest parent fragment that owns a component, else the activity
        var componentOwner: Fragment? = parentFragment
        // Stops at the first BaseFragment ancestor, whatever component it holds; the cast below
        // throws ClassCastException if that component is not a LanguagesComponent.
        while (componentOwner != null && componentOwner !is BaseFragment<*>) {
            componentOwner = componentOwner.parentFragment
        }
        val component = if (componentOwner is BaseFragment<*>) {
            componentOwner.getComponent() as LanguagesComponent
        } else {
            val activity = requireActivity()
            // Without a BaseFragment ancestor, the activity has to implement ComponentProvider and
            // supply a LanguagesComponent.
            if (activity !is ComponentProvider<*>) {
                throw IllegalStateException(
                    "No component ${LanguagesComponent::class.simpleName} found in parent fragments or parent activity"
                )
            }
            activity.getComponent() as LanguagesComponent
        }
        // The parent component and the app dependencies are both set on the builder before build
        // is called.
        val dependentBuilder = builder
            .languagesComponent(component)
            .appDependencies((getAndroidManager() as AppDependenciesProvider).appDependencies())
        val screenLifecycle = lifecycle

        // Nearest parent fragment that hosts interactions, else the activity
        var hostFragment: Fragment? = parentFragment
        // This walk is separate from the component walk above, so the component and the listener
        // may come from different ancestors.
        while (hostFragment != null && hostFragment !is InteractionHost) {
            hostFragment = hostFragment.parentFragment
        }
        val host = hostFragment as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )
        val listener = host.interactionListener
        // Throws when the arguments were not built by createArguments or hold something other than
        // a ClickSource.
        val source = requireArguments().getParcelable<Parcelable>("extra_source")!! as ClickSource

        // The inject call fills viewModel, so createPresenter must run before onCreateView
        // composes.
        return dependentBuilder
            .languagesPresenterArgs(LanguagesPresenterArgs(screenLifecycle, listener, source))
            .build()
            .apply { inject(this@LanguagesFragment) }
    }

    //endregion


}
