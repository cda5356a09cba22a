/*
 * Shows a loading screen inside a dialog scaffold with Compose, and leaves the screen through the
 * back-press dispatcher when the user closes it or a failure occurs. onCreate builds a Dagger
 * component from components found through the injector. Its presenter module gets the lifecycle,
 * the nearest LoaderInteraction and the LoaderModel from the arguments, and injection fills
 * viewModel. onCreateView then renders the presenter's state, so onCreate must have run first.
 */
package org.tordanor.tordanor.commonui.ui.loading

import Te.PhotoView
import Ye.Injector.find
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import ff.ContentComponentProvider
import of.BaseFragment2
import qf.DialogScaffold
import tf.LoaderComponentProvider
import tf.LoaderInteraction
import tf.LoaderModel
import tf.LoaderPresenterModule
import tf.LoaderScreen
import tf.ResourcesProvider
import tg.DataComponentProvider

/**
 * Fragment shows a loader and subscribes for a loading status.
 * */
class LoaderFragment : BaseFragment2() {

    companion object ArgsFactory {
        /**
         * Stores the model under the "model" key that onCreate reads back, so the model must be a
         * Parcelable.
         */
        fun createArgs(model: LoaderModel) = bundleOf(
                "model" to model
        )
    }
    lateinit var viewModel: RedeemPresenter
    private lateinit var resourcesProvider: ResourcesProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DaggerLoaderComponent.builder()
                .dataComponent(find<DataComponentProvider>(this).component)
                .contentComponent(find<ContentComponentProvider>(this).component)
                .loaderComponent(find<LoaderComponentProvider>(this).component)
                .parent(find<PhotoView>(this).component)
                .presenterModule(LoaderPresenterModule(lifecycle, findInteraction(), requireArguments().getParcelable<LoaderModel>("model")!!))
                .build()
                .inject(this)
        resourcesProvider = find<LoaderComponentProvider>(this).component.resourcesProvider()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return ComposeView(context).also { view ->
            view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            view.setContent {
                // Each new state value triggers a recomposition, and the current value is read on
                // every composition.
                val state = viewModel.state.collectAsState().value
                val close: () -> Unit = {
                    activity?.onBackPressedDispatcher?.onBackPressed()
                }
                DialogScaffold {
                    LoaderScreen(state, resourcesProvider, viewModel::onComplete, close)
                }
                // The error is shown on top of the loader screen, and the callback passed with it
                // triggers a back press to leave the screen.
                if (state is LoaderState.Failure) {
                    showError((state as LoaderState.Failure).message) {
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Looks for a [LoaderInteraction] in the parent fragments first, then in the activity.
     * */
    private fun findInteraction(): LoaderInteraction {
        var fragment: Fragment? = parentFragment
        // Stops at the closest ancestor that implements LoaderInteraction; for example, with
        // parent A (not implementing) under grandparent B (implementing), B is returned.
        while (fragment != null && fragment !is LoaderInteraction) {
            fragment = fragment.parentFragment
        }
        // If no ancestor matches, the loop ends with null and the activity is tried next, so the
        // exception is thrown only when neither provides the interaction.
        return fragment as? LoaderInteraction
                ?: requireActivity() as? LoaderInteraction
                ?: throw IllegalStateException("No interaction ${LoaderInteraction::class.simpleName} found in parent fragments or parent activity")
    }

}
