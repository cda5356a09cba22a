/*
 * Hosts the diagnose selection step as a Compose screen. createViewModel assembles a
 * DiagnoseComponent from the nearest LanguagesComponent up the fragment chain or on the activity,
 * app-level diagnose dependencies, and a params module. That module carries the lifecycle, the
 * nearest InteractionHost's listener and the ClickSource from the arguments. The built component
 * then injects viewModel into this fragment. onCreateView passes the ComposeView and the fragment
 * to ComposeContent, which applies the theme and disposal strategy before DiagnoseContent reads
 * viewModel.
 */
package org.tordanor.tordanor.ui.screener.diagnose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import application.getAppComponent
import base.BaseViewModelFragment
import di.ComponentProvider
import diagnosedi.DiagnoseComponentProvider
import diagnosis.DiagnoseComponent
import diagnosis.DiagnoseViewModel
import diagnosis.DiagnoseViewModelParams
import interaction.InteractionHost
import javax.inject.Inject
import languages.LanguagesComponent
import tracking.ClickSource

class DiagnoseFragment :
    BaseViewModelFragment<DiagnoseComponent>() {

    @Inject
    lateinit var viewModel: DiagnoseViewModel

    /**
     * Throws IllegalStateException when neither a parent fragment nor the activity supplies a
     * component or an InteractionHost. Throws ClassCastException when the found component is not a
     * LanguagesComponent or the app component is not a DiagnoseComponentProvider.
     */
    override fun createViewModel(): DiagnoseComponent {
        val builder = DiagnoseViewModelFactory.create()

        // Nearest parent fragment holding a component, otherwise the activity
        var componentParent: Fragment? = parentFragment
        // Stops at the first BaseViewModelFragment ancestor, even if its component has another
        // type.
        while (componentParent != null && componentParent !is BaseViewModelFragment<*>) {
            componentParent = componentParent.parentFragment
        }
        val languagesComponent = if (componentParent is BaseViewModelFragment<*>) {
            componentParent.getComponent() as LanguagesComponent
        } else {
            val activity = requireActivity()
            if (activity !is ComponentProvider) {
                throw IllegalStateException(
                    "No component ${LanguagesComponent::class.simpleName} found in parent fragments or parent activity"
                )
            }
            activity.getComponent() as LanguagesComponent
        }
        val componentBuilder = builder
            .languagesComponent(languagesComponent)
            .dependencies((getAppComponent(this) as DiagnoseComponentProvider).diagnoseDependencies())

        // Nearest parent fragment acting as interaction host, otherwise the activity
        var interactionParent: Fragment? = parentFragment
        while (interactionParent != null && interactionParent !is InteractionHost) {
            interactionParent = interactionParent.parentFragment
        }
        val interactionHost = (interactionParent ?: requireActivity()) as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )

        // The source argument must be present; createArguments writes it as a Parcelable under
        // EXTRA_SOURCE, and a missing one makes the !! throw. Inside apply the receiver is the
        // component, so inject fills this fragment's viewModel.
        return componentBuilder
            .module(
                DiagnoseViewModelParams(
                    lifecycle = lifecycle,
                    interactionListener = interactionHost.provideInteractionListener(),
                    source = requireArguments().getParcelable<ClickSource>(EXTRA_SOURCE)!!
                )
            )
            .build()
            .apply { inject(this@DiagnoseFragment) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = ComposeView(requireContext()).apply {
        setContent {
            // this@apply is the ComposeView being built, handed over so ComposeContent can set its
            // composition strategy.
            val content = ComposeContent(this@apply, this@DiagnoseFragment)
            content.Content()
        }
    }

    companion object {

        private const val EXTRA_SOURCE = "extra_source"

        /**
         * The ClickSource is stored under EXTRA_SOURCE, the key createViewModel reads back with
         * getParcelable.
         */
        fun createArguments(clickSource: ClickSource) = bundleOf(
            EXTRA_SOURCE to clickSource
        )
    }
}
