/*
 * Shows a package's sticker grid as the view side of GridPresenter. createComponent builds the
 * Dagger component from provider components. It finds the InteractionProvider and GridHost by
 * walking up the parent fragments and then the activity, and injects this fragment's fields. The
 * presenter must be injected by then, because onCreate attaches it to lifecycleScope.
 * onViewCreated wires the zoom layout, game button and unlock button to the presenter before
 * calling presenter.onViewCreated. The presenter's view calls touch binding, so they are only
 * valid while the view exists, between onCreateView and onDestroyView.
 */
package org.tordanor.tordanor.ui.grid.grid

import databinding.GridFragmentBinding
import gridconfig.GridComponentParent
import gridconfig.GridStickersConfig
import gridfeature.GridComponent
import gridfeature.GridHost
import gridfeature.GridPresenter
import gridfeature.GridPresenterArgs
import gridfeature.GridView
import gridresources.GridResourcesProvider
import griditems.GridItem
import injection.fragmentInjector
import insets.TouchTargetExpander
import contentcomponent.ContentComponentProvider
import interactionhost.InteractionHost
import insetlisteners.InsetsListener
import insetlisteners.TouchTarget
import basefragment.BaseFragment
import interaction.InteractionProvider
import datacomponent.DataComponentProvider
import networkcomponent.NetworkComponentProvider
import org.tordanor.tordanor.ui.grid.view.GridViewGroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import javax.inject.Inject

class GridFragment: BaseFragment<GridComponent>(), GridView {

    @Inject
    lateinit var presenter: GridPresenter

    @Inject
    lateinit var gridResourcesProvider: GridResourcesProvider

    @Inject
    lateinit var gridStickersConfig: GridStickersConfig

    private var _binding: GridFragmentBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null then.
     */
    private val binding get() = _binding!!

    /**
     * Hides the grid until showGrid or showSticker fades it back in.
     */
    override fun resetGridAlpha() {
        binding.zoomLayout.alpha = 0f
    }

    override fun showGrid(items: List<GridItem>, textColor: Int, backgroundColor: Int) {
        binding.loaderView.isGone = true
        binding.root.setBackgroundColor(backgroundColor)
        binding.zoomLayout.setGridItems(items, textColor, gridStickersConfig)
        // Alpha is reset before the fade, so the grid fades in from invisible over a 250 ms start
        // delay even if it was already showing.
        binding.zoomLayout.alpha = 0f
        binding.zoomLayout.animate().setStartDelay(250).alpha(1f)
    }

    override fun showSticker(stickerId: String) {
        binding.zoomLayout.selectSticker(stickerId)
        // Fades from the current alpha, which is 0 after resetGridAlpha.
        binding.zoomLayout.animate().alpha(1f)
    }

    override fun createComponent(): GridComponent {
        val builder = DaggerGridFragmentComponent.builder()
            .dataComponent(fragmentInjector<DataComponentProvider>(this).provideDataComponent())
            .contentComponent(fragmentInjector<ContentComponentProvider>(this).provideContentComponent())
            .networkComponent(fragmentInjector<NetworkComponentProvider>(this).provideNetworkComponent())
            .gridParentComponent(fragmentInjector<GridComponentParent>(this).provideGridParentComponent())

        // The sequence starts at the direct parent fragment, steps to each fragment's own parent
        // and stops at null. The first one that implements InteractionProvider wins, so a nearer
        // parent beats the activity. If none match, the activity is tried, and if that fails too,
        // error throws IllegalStateException.
        val interactionProvider = generateSequence(parentFragment as Any?) { (it as? Fragment)?.parentFragment  }.firstOrNull { it is InteractionProvider } as? InteractionProvider ?: requireActivity() as? InteractionProvider ?: error("No interaction ${InteractionProvider::class.simpleName} found in parent fragments or parent activity")
        val gridHost = generateSequence(parentFragment as Any?) { (it as? Fragment)?.parentFragment  }.firstOrNull { it is GridHost } as? GridHost ?: requireActivity() as? GridHost ?: error("No interaction ${GridHost::class.simpleName} found in parent fragments or parent activity")

        // packageId is required, and !! throws if the arguments lack it. exerciseId may be null.
        // newArguments writes both keys.
        val gridArgs = GridPresenterArgs(
            this,
            this,
            interactionProvider.provideInteraction(),
            gridHost,
            requireArguments().getString("packageId")!!,
            requireArguments().getString("exerciseId")
        )

        // Injecting here fills the @Inject fields before onCreate uses presenter.
        return builder.gridModule(gridArgs).build().apply { inject(this@GridFragment) }
    }

    override fun setUnlockVisible(show: Boolean) {
        // Visible only when the config enables unlock and the presenter asks for it. If show is
        // true but unlock is disabled, the button stays gone.
        binding.buttonUnlock.isGone = !(gridStickersConfig.isUnlockEnabled() && show)
    }

    override fun close() {
        // Goes through the back dispatcher, the same path as the back button, so any registered
        // back callbacks run first.
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    override fun setInitialProgress(progress: Float) {
        binding.gameButton.setInitialProgress(progress)
    }

    override fun setProgress(progress: Float) {
        binding.gameButton.setProgressAndAnimate(progress)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.attach(lifecycleScope)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = GridFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // The binding is cleared before super so the fragment does not hold views past their
        // lifetime.
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses the same parent-then-activity lookup as createComponent. It attaches the fragment's
        // lifecycle, not viewLifecycleOwner's.
        val interactionHost = generateSequence(parentFragment as Any?) { (it as? Fragment)?.parentFragment  }.firstOrNull { it is InteractionHost } as? InteractionHost ?: requireActivity() as? InteractionHost ?: error("No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity")
        interactionHost.attachLifecycle(lifecycle)

        // Expands the touch areas of the back and game buttons and feeds cutout height to the grid
        // through CutoutInsetListener.
        TouchTargetExpander.install(binding.root, TouchTarget(binding.btnBack), TouchTarget(binding.gameButton),
            CutoutInsetListener(gridView = binding.zoomLayout))

        binding.zoomLayout.setListener(presenter)
        binding.gameButton.setImageResource(gridStickersConfig.buttonImageRes())
        binding.gameButton.setBackgroundImageResource(gridStickersConfig.buttonBackgroundRes())
        binding.gameButton.setProgressColor(gridStickersConfig.progressColor())
        // Once the game button's progress is full, the presenter is told to act.
        binding.gameButton.setOnFullProgressReached { presenter.onGameButtonFilled() }
        binding.btnBack.setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        binding.buttonUnlock.setText(gridResourcesProvider.unlockButtonText())
        binding.buttonUnlock.setOnClickListener { presenter.onUnlockClicked(requireContext()) }
        // Runs last, after every listener is wired, so the presenter's first calls find a ready
        // view.
        presenter.onViewCreated(viewLifecycleOwner)
    }

    /**
     * Passes the display cutout height to the grid as its top inset
     */
    private class CutoutInsetListener(private val gridView: GridViewGroup) : InsetsListener() {
        override fun onCutoutHeightChanged(cutoutHeight: Int) {
            gridView.setTopInset(cutoutHeight)
        }
    }

    companion object {

        /**
         * These keys must match the ones createComponent reads. A null exerciseId is stored as
         * null.
         */
        fun newArguments(packageId: String, exerciseId: String?): Bundle = bundleOf(
            "packageId" to packageId,
            "exerciseId" to exerciseId
        )

    }
}
