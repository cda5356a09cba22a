/*
 * Shows a face bitmap in ivFace under an oval guide and sends the confirmed framing to the
 * presenter. onCreate injects the presenter with the nearest RedeemPresenter, and onViewCreated
 * restores the instructions flag, then calls presenter.start(). showFaceAlignment fills the
 * toolbar, sets up ivFace and wires the buttons. On its first run it also hides the controls and
 * shows them again 300 ms later through the main-thread handler.
 */
package org.tordanor.tordanor.ui.facegrab.align

import alignpresenter.GrabAlignModule
import alignpresenter.GrabAlignPresenter
import alignpresenter.GrabAlignView
import alignpresenter.RedeemPresenter
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.drawToBitmap
import androidx.fragment.app.Fragment
import basefragment.BaseFragment2
import contentcomponent.ContentComponentProvider
import databinding.FragmentGrabAlignBinding
import datacomponent.DataComponentProvider
import injection.Injector
import javax.inject.Inject
import networkcomponent.NetworkComponentProvider
import touchtarget.TouchTarget
import viewcomponent.ViewComponentProvider
import viewutils.expandTouchTarget

class GrabAlignFragment : BaseFragment2(), GrabAlignView {

    companion object {
        private fun onBackClicked(fragment: GrabAlignFragment, view: View) {
            fragment.presenter.onBack()
        }

        private fun onConfirmClicked(fragment: GrabAlignFragment, view: View) {
            // drawToBitmap captures what ivFace currently renders, so the user's zoom and pan are
            // part of the bitmap; the view must already be laid out.
            val bitmap = fragment.binding.ivFace.drawToBitmap()
            fragment.presenter.onConfirm(bitmap, fragment.computeFaceCropRect())
        }

        private fun applyControlsVisibility(fragment: GrabAlignFragment, show: Boolean) {
            fragment.setControlsVisibility(show)
        }
    }

    @Inject
    lateinit var presenter: GrabAlignPresenter

    /**
     * Runs the delayed reveal of the controls; onDestroyView clears it so the runnable never runs
     * against a released binding.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * True until showFaceAlignment has hidden the controls once; it is saved and restored so
     * recreation does not hide and reveal them again.
     */
    private var showInstructions = true

    private var _binding: FragmentGrabAlignBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; elsewhere checkNotNull throws
     * IllegalStateException.
     */
    private val binding: FragmentGrabAlignBinding
        get() = checkNotNull(_binding)

    /**
     * Finds the oval's offset inside ivFace from window positions, builds a square of side 0.775 ×
     * oval height shifted up and left of that offset, then divides by ivFace's width and height.
     * For example, a 400×500 oval at offset (100, 200) gives side 387.5, left 16.04 and top
     * −89.95; with a 1000×1500 ivFace the result starts at (0.016, −0.060). Results can fall
     * outside 0..1.
     */
    private fun computeFaceCropRect(): RectF {

        // the calculation to crop out only the oval face area

        val locationsOval = IntArray(2)
        binding.ivOval.getLocationInWindow(locationsOval)
        val locationsImage = IntArray(2)
        binding.ivFace.getLocationInWindow(locationsImage)
        val offset =
            Point(locationsOval[0] - locationsImage[0], locationsOval[1] - locationsImage[1])

        val faceRect = RectF()
        val size = binding.ivOval.height * 0.775f
        faceRect.left = offset.x - binding.ivOval.width * 0.2099f
        faceRect.top = offset.y - binding.ivOval.height * 0.5799f
        faceRect.right = faceRect.left + size
        faceRect.bottom = faceRect.top + size

        // return normalized values

        val width = binding.ivFace.width
        val height = binding.ivFace.height
        return RectF().apply {
            left = faceRect.left / width
            top = faceRect.top / height
            right = faceRect.right / width
            bottom = faceRect.bottom / height
        }
    }

    private fun setControlsVisibility(show: Boolean) {
        // INVISIBLE keeps the views in layout, so the sizes and positions used by the crop
        // calculation stay valid; the toolbar is not in the list and stays visible.
        listOf(binding.btnConfirm, binding.ivOverlay, binding.ivFace, binding.ivOval).forEach {
            it.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
    }

    // Walks up the parent fragments, then falls back to the hosting activity
    private fun lookupFragmentInteraction(): RedeemPresenter {
        // The nearest ancestor implementing RedeemPresenter wins; the activity is checked only
        // when no parent fragment matches.
        var fragment: Fragment? = parentFragment
        while (fragment != null && fragment !is RedeemPresenter) {
            fragment = fragment.parentFragment
        }
        return fragment as? RedeemPresenter
            ?: requireActivity() as? RedeemPresenter
            ?: throw IllegalStateException(
                "No interaction " + RedeemPresenter::class.simpleName +
                    " found in parent fragments or parent activity"
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection happens here, before onViewCreated uses presenter; if no RedeemPresenter is
        // found, the exception aborts creation.
        GrabAlignComponent.builder()
            .dataComponent(Injector.findProvider<DataComponentProvider>(this).component())
            .contentComponent(Injector.findProvider<ContentComponentProvider>(this).component())
            .viewComponent(Injector.findProvider<ViewComponentProvider>(this).component())
            .networkComponent(Injector.findProvider<NetworkComponentProvider>(this).component())
            .module(GrabAlignModule(this, lookupFragmentInteraction()))
            .build()
            .inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentGrabAlignBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        handler.removeCallbacksAndMessages(null)
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("stateShowInstructions", showInstructions)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.root.expandTouchTarget(
            TouchTarget(binding.toolbar.btnBack),
            TouchTarget(binding.toolbar.btnSkip),
        )

        // Restored before presenter.start(), so a showFaceAlignment call that start triggers sees
        // the saved flag.
        if (savedInstanceState != null) {
            showInstructions = savedInstanceState.getBoolean("stateShowInstructions", showInstructions)
        }

        presenter.start()
    }

    override fun showFaceAlignment(
        title: String,
        subtitle: String,
        bitmap: Bitmap,
        minScale: Float,
        minImageVisible: Float
    ) {
        // Listeners are attached here, not at view creation, so back and confirm do nothing until
        // this method has run.
        binding.toolbar.btnBack.setOnClickListener { onBackClicked(this, it) }

        binding.toolbar.tvTitle.text = title
        binding.toolbar.tvSubtitle.text = subtitle
        binding.toolbar.progress.setProgress(3)

        binding.ivFace.minimumScale = minScale
        val faceView = binding.ivFace
        // MaxSpaceUpdater runs once, on the next pre-draw, when ivFace has its measured width and
        // height.
        OneShotPreDrawListener.add(faceView, MaxSpaceUpdater(faceView, minImageVisible))

        binding.ivFace.setImageBitmap(bitmap)
        binding.btnConfirm.setOnClickListener { onConfirmClicked(this, it) }

        if (showInstructions) {
            setControlsVisibility(false)
            presenter.onInstructionsShown()

            handler.postDelayed({
                applyControlsVisibility(this, true)
            }, 300)

            // Cleared at once, so later calls skip the hide while the pending reveal still runs.
            showInstructions = false
        }
    }
}
