/*
 * Builds the diagnose screen as Compose dialog content, backed by a presenter that is also a
 * Dagger component. createPresenter takes a ScreenerComponent from the nearest BaseFragment
 * ancestor or the activity, and an InteractionHost from the nearest hosting ancestor or the
 * activity. It passes these, the lifecycle and the stored click source into the component, which
 * injects the view model. The view then shows fixed strings with the view model's options and
 * sends continue to it.
 */
package org.tordanor.tordanor.ui.screener.v3.diagnose

import screener.ScreenerComponent
import diagnose.DiagnosePresenter
import diagnose.DiagnosePresenterArgs
import diagnose.DiagnoseViewModel
import source.ClickSource
import diagnoseui.DiagnoseScreen
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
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

class DiagnoseFragment : BaseFragment<DiagnosePresenter>() {

    companion object {
        private const val EXTRA_SOURCE = "extra_source"

        /**
         * Only the click source is stored; createPresenter requires it to be present in the
         * arguments.
         */
        fun createArguments(clickSource: ClickSource): Bundle {
            return bundleOf(EXTRA_SOURCE to clickSource)
        }
    }

    /**
     * Set by inject in createPresenter and read when the content is composed.
     */
    @Inject
    lateinit var viewModel: DiagnoseViewModel

    override fun createPresenter(): DiagnosePresenter {

        val builder: DaggerDiagnoseComponent.Builder = DaggerDiagnoseComponent.builder()

        // Nearest parent fragment that owns a component, otherwise the hosting activity
        var componentOwner: Fragment? = parentFragment
        // Moves up the parent chain until a BaseFragment is found or the chain ends at null.
        while (componentOwner != null && componentOwner !is BaseFragment<*>) {
            componentOwner = componentOwner.parentFragment
        }
        val screenerComponent = if (componentOwner is BaseFragment<*>) {
            // The ancestor's presenter must implement ScreenerComponent, or the cast throws
            // ClassCastException.
            componentOwner.presenter as ScreenerComponent
        } else {
            val activity = requireActivity()
            // Without a BaseFragment ancestor, the activity must be a ComponentProvider whose
            // component is a ScreenerComponent, or this fails with an exception.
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
        // Searches independently of the component lookup, so the interaction may come from another
        // ancestor or from the activity.
        while (interactionOwner != null && interactionOwner !is InteractionHost) {
            interactionOwner = interactionOwner.parentFragment
        }
        val interactionHost = interactionOwner as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )

        // The `!!` throws a NullPointerException if the arguments lack the source stored by
        // createArguments.
        val diagnosePresenterArgs = DiagnosePresenterArgs(
            lifecycle,
            interactionHost.provideInteraction(),
            requireArguments().getParcelable<ClickSource>(EXTRA_SOURCE)!!
        )

        // The component injects the view model into this fragment before it is returned as the
        // presenter.
        return componentBuilder
            .args(diagnosePresenterArgs)
            .build()
            .apply { inject(this@DiagnoseFragment) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {

            setContent {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

                DialogScaffold.Content {
                    // Title, confirm and dontAskAgain texts come from one resource object and the
                    // message from another, while options and the continue action come from the
                    // view model.
                    DiagnoseScreen(
                        title = res.DiagnoseStrings.title,
                        message = res.DiagnoseStrings2.message,
                        confirm = res.DiagnoseStrings.confirm,
                        dontAskAgain = res.DiagnoseStrings.dontAskAgain,
                        options = viewModel.options,
                        onContinue = viewModel::onContinue,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}
