/*
 * Builds the languages screen's Dagger component and shows its Compose UI. The component needs
 * three inputs: a ScreenerComponent from the nearest BaseFragment ancestor or the activity, the
 * network component, and a module holding the lifecycle, the nearest Interaction host and the
 * ClickSource argument. Building it injects viewModel. onCreateView passes its ComposeView to
 * LanguagesHost, which sets the composition strategy and theme before drawing LanguagesContent.
 */
package org.tordanor.tordanor.ui.screener.v3.languages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import base.BaseFragment
import di.NetworkComponentProvider
import host.ComponentHolder
import injection.Injector
import interaction.Interaction
import interaction.InteractionHost
import javax.inject.Inject
import languages.LanguagesComponent
import languages.LanguagesModule
import languages.LanguagesViewModel
import screener.ScreenerComponent
import source.ClickSource

class LanguagesFragment : BaseFragment<LanguagesComponent>() {

    @Inject
    lateinit var viewModel: LanguagesViewModel

    /**
     * Dependencies are resolved in call order, so missing arguments, a missing component or a
     * missing host throw here.
     */
    override fun createPresenter(): LanguagesComponent =
        DaggerLanguagesComponent.factory()
            .screenerComponent(parentComponent())
            .networkComponent((Injector.componentProvider(this) as NetworkComponentProvider).networkComponent())
            .languagesModule(
                LanguagesModule(
                    lifecycle,
                    requireInteraction(),
                    requireArguments().getParcelable<ClickSource>("extra_source")!!
                )
            )
            .build().also { it.inject(this) }

    // Takes the component of the nearest parent BaseFragment, else the one of the activity.
    private fun parentComponent(): ScreenerComponent {
        var parent: Fragment? = parentFragment
        // Stops at the first BaseFragment of any component type.
        while (parent != null && parent !is BaseFragment<*>) {
            parent = parent.parentFragment
        }
        if (parent is BaseFragment<*>) {
            // A BaseFragment ancestor whose component is not a ScreenerComponent causes a
            // ClassCastException here, with no fallback to the activity.
            return parent.requireComponent() as ScreenerComponent
        }
        val activity = requireActivity()
        // This is reached only when no ancestor is a BaseFragment.
        if (activity !is ComponentHolder) {
            throw IllegalStateException(
                "No component " + ScreenerComponent::class.simpleName +
                    " found in parent fragments or parent activity"
            )
        }
        return activity.activityComponent() as ScreenerComponent
    }

    // Looks through the parent fragments first, then the activity, for the interaction host.
    private fun requireInteraction(): Interaction {
        var parent: Fragment? = parentFragment
        // The nearest InteractionHost ancestor wins; when there is none, the activity is tried
        // next.
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        val host = parent as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction " + InteractionHost::class.simpleName +
                    " found in parent fragments or parent activity"
            )
        return host.interaction()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // The view itself is handed on so that LanguagesHost can set its composition strategy.
            setContent { LanguagesHost(this@apply, this@LanguagesFragment) }
        }
    }

    companion object Factory {
        /**
         * The key must match the one createPresenter reads.
         */
        fun createArgs(clickSource: ClickSource) = bundleOf(
            "extra_source" to clickSource
        )
    }
}
