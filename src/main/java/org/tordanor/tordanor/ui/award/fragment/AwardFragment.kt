/*
 * Shows an award through an injected presenter that drives a sticker view and a confetti view via
 * the AwardView callbacks. Callers put the AwardModel into the arguments with newInstance.
 * injectDependencies reads it back and builds a component from the data and content components
 * plus an AwardModule holding this view, the model and the nearest AwardInteraction; that
 * component injects the presenter. Every callback reaches the views through binding, so callbacks
 * only work between onCreateView and onDestroyView.
 */
package org.tordanor.tordanor.ui.award.fragment

import Ff.ConfettiConfig
import Ye.Injector
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import ff.ContentComponentProvider
import javax.inject.Inject
import lh.AwardBinding
import mh.AwardInteraction
import mh.AwardModel
import mh.AwardModule
import mh.AwardPresenter
import mh.AwardView
import of.BaseFragment2
import tg.DataComponentProvider

class AwardFragment : BaseFragment2(), AwardView {

    private var _binding: AwardBinding? = null

    /**
     * Throws IllegalStateException when the view is not yet created or already destroyed, instead
     * of silently skipping the call.
     */
    private val binding get() = checkNotNull(_binding)

    @Inject
    lateinit var presenter: AwardPresenter

    override fun injectDependencies() {
        val dataProvider = Injector.componentProvider(this) as DataComponentProvider

        // requireArguments and the checkNotNull on the model both throw if the fragment was
        // created without the bundle from newInstance.
        AwardComponent.builder()
            .dataComponent(dataProvider.dataComponent())
            .contentComponent((Injector.componentProvider(this) as ContentComponentProvider).contentComponent())
            .module(
                AwardModule(
                    view = this,
                    model = checkNotNull(requireArguments().getParcelable(KEY_MODEL)),
                    awardInteraction = interaction(),
                )
            )
            .build()
            .inject(this)
    }

    // Looks for the interaction in the parent fragments first, then in the activity
    private fun interaction(): AwardInteraction {
        var parent: Fragment? = parentFragment
        // The nearest ancestor implementing AwardInteraction wins, even if an outer fragment also
        // implements it.
        while (parent != null) {
            if (parent is AwardInteraction) {
                return parent
            }
            parent = parent.parentFragment
        }
        return requireActivity() as? AwardInteraction
            ?: throw IllegalStateException(
                "No interaction ${AwardInteraction::class.simpleName} found in parent fragments or parent activity"
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = AwardBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs before the binding is cleared, so anything the presenter does during teardown can
        // still reach the views.
        presenter.onDestroyView()
        _binding = null
    }

    override fun onPause() {
        super.onPause()

        binding.sticker.stopAnimation()
        binding.confetti.pause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        presenter.onViewCreated()
    }

    override fun stopConfetti() {
        binding.confetti.stop()
    }

    override fun applyConfetti(confettiConfig: ConfettiConfig?) {
        // A null config leaves whatever config the confetti view already has.
        confettiConfig?.let { confetti ->
            binding.confetti.setConfig(confetti)
        }
    }

    override fun showFullSticker(bitmap: Bitmap) {
        binding.sticker.fullStickerBitmap = bitmap
    }

    override fun showEmptySticker(bitmap: Bitmap) {
        binding.sticker.emptyStickerBitmap = bitmap
    }

    override fun animateSticker(onAnimationComplete: () -> Unit) {
        binding.sticker.startAnimation(onAnimationComplete)
    }

    companion object {

        private const val KEY_MODEL = "model"

        /**
         * Returns only the arguments bundle, not a fragment; the caller must set it as a
         * fragment's arguments before that fragment is attached.
         */
        fun newInstance(model: AwardModel): Bundle {
            return bundleOf(
                KEY_MODEL to model
            )
        }
    }
}
