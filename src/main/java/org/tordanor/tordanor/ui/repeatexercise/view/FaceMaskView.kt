/*
 * Shows face-part drawables as a mask over a face area and slides the whole view down into place.
 * Assigning faceAssets rebuilds the graphics, sorts them by layer and hands them to the graphic
 * overlay. It also registers a one-shot pre-draw step that fits the graphics to the face area and
 * makes the overlay visible. dismiss and hide both make the view and the overlay invisible;
 * dismiss also stops the slide and drops a show that is waiting for measurement.
 */
package org.tordanor.tordanor.ui.repeatexercise.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.view.OneShotPreDrawListener
import databinding.ViewFaceMaskBinding
import facemask.FaceFrame
import facemask.FaceMaskGraphic
import facemask.FacePart
import org.tordanor.tordanor.ui.repeatexercise.fragment.photo.face.GraphicOverlay

class FaceMaskView : FrameLayout {
    private lateinit var binding: ViewFaceMaskBinding

    constructor(context: Context, attributeSet: AttributeSet) : super(
        context,
        attributeSet
    )

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by show while the view has height 0. The lambda clears itself before calling show again,
     * so a second unmeasured show just sets up one new retry.
     */
    private var pendingAction: (() -> Unit)? = null

    init {
        visibility = View.INVISIBLE
        binding = ViewFaceMaskBinding.inflate(LayoutInflater.from(context), this, true)
    }

    /**
     * A property initializer skips the setter, so overlays are built only once a map is assigned.
     */
    var faceAssets: Map<FacePart, Drawable> = HashMap()
        set(value) {
            field = value
            rebuildOverlays()
        }

    private val overlays = ArrayList<FaceMaskGraphic>()

    private var animator: Animator? = null

    /**
     * Listeners are removed first so that end() fires no callbacks. end() then jumps the slide to
     * its final translationY of 0 rather than leaving the view part-way.
     */
    private fun cancelAnimation() {
        animator?.removeAllListeners()
        animator?.end()
        animator?.cancel()
        animator = null
    }

    /**
     * Maps the face area's drawing rect into this view's coordinates, so each graphic is fitted to
     * where the face area sits inside this layout.
     */
    private fun layoutOverlays() {
        val graphicRect = Rect()
        binding.faceArea.getDrawingRect(graphicRect)
        offsetDescendantRectToMyCoords(binding.faceArea, graphicRect)

        val graphicOverlayRect = FaceFrame(graphicRect, 0.0f, 0.0f)

        for (o in overlays) {
            o.update(graphicOverlayRect)
        }

        binding.graphicOverlay.setCameraInfo(
            binding.graphicOverlay.measuredWidth,
            binding.graphicOverlay.measuredHeight,
            GraphicOverlay.DEFAULT_FACING
        )
    }

    private fun rebuildOverlays() {
        overlays.clear()
        overlay.clear()

        for ((face, drawable) in faceAssets) {
            overlays.add(FaceMaskGraphic(drawable, face))
        }

        // Sort the overlays by layer.
        if (overlays.size > 1) {
            // HashMap iteration order is not fixed, so sorting by layer gives a fixed draw list.
            // sortWith is stable, so parts that share a layer keep the map's order.
            overlays.sortWith(object : Comparator<FaceMaskGraphic> {
                override fun compare(o1: FaceMaskGraphic, o2: FaceMaskGraphic): Int {
                    return compareValues(o1.part().layer(), o2.part().layer())
                }
            })
        }

        binding.graphicOverlay.set(overlays)

        // Lay out and show the overlays right before the next draw.
        OneShotPreDrawListener.add(this, ShowMaskRunnable(this, this))
    }

    public fun show() {
        cancelAnimation()
        visibility = View.VISIBLE

        if (measuredHeight == 0) {
            // view layout was not measured.
            // We will show again from onSizeChanged.
            pendingAction = {
                pendingAction = null
                show()
            }
            return
        }

        // The view starts one full height above its resting place. For example, a measured height
        // of 400 slides from -400 to 0 over 1000 ms.
        val animator = ObjectAnimator.ofFloat(this, TRANSLATION_Y, -measuredHeight.toFloat(), 0f)
        animator.duration = 1000
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()

        this.animator = animator
    }

    public fun dismiss() {
        cancelAnimation()

        // A show() waiting for the first measure is dropped too.
        pendingAction = null
        handler.removeCallbacksAndMessages(null)
        visibility = View.INVISIBLE
        binding.graphicOverlay.visibility = View.INVISIBLE
    }

    public fun hide() {
        visibility = View.INVISIBLE
        binding.graphicOverlay.visibility = View.INVISIBLE
    }

    public fun resetPosition() {
        cancelAnimation()

        handler.removeCallbacksAndMessages(null)
        translationY = 0f
    }

    public fun reveal() {
        visibility = View.VISIBLE
        binding.graphicOverlay.visibility = View.VISIBLE
    }

    /**
     * Renders the view and its masks into a new ARGB_8888 bitmap of the current size. createBitmap
     * throws if width or height is 0, so call this only after layout. Each mask drawing is resized
     * to the full bitmap and drawn over the view.
     */
    public fun getBitmap(): Bitmap {
        var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        var canvas = Canvas(bitmap)

        layout(left, top, right, bottom)
        draw(canvas)

        // manually draw masks
        for (o in overlays) {
            var drawing = o.drawing()
            drawing.setSize(bitmap.width, bitmap.height)
            drawing.draw(canvas)
        }

        return bitmap
    }

    /**
     * Every size change refits the overlays to the new face area. A parked show now sees a
     * non-zero height and runs its slide.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)

        layoutOverlays()

        // This can be pending action from show before view was measured.
        pendingAction?.invoke()
    }

    /**
     * Run once by OneShotPreDrawListener, so the graphics are fitted using the geometry of the
     * frame about to be drawn before the overlay becomes visible.
     */
    class ShowMaskRunnable(private val view: View, private val owner: FaceMaskView) : Runnable {
        override fun run() {
            owner.layoutOverlays()
            owner.binding.graphicOverlay.visibility = View.VISIBLE
        }

    }

}
