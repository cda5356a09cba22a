/*
 * Shows a source bitmap clipped to the shape of a mask image, and can export the clipped area as a
 * bitmap of its own. The mask is decoded in onFinishInflate and sized in onSizeChanged. In onDraw
 * it is drawn first, then the source is drawn over it with SRC_IN, so only pixels over the mask's
 * opaque parts remain.
 */
package org.tordanor.tordanor.ui.facegrab.polygon.util

import mathutils.roundToPixel
import res.DrawableIds
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class GrabBitmapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val destPaint = Paint()
    private val srcPaint = Paint()
    private val insetRect = Rect()

    private val destRect = Rect()
    private val fullRect = Rect()

    private lateinit var destBitmap: Bitmap
    private var sourceBitmap: Bitmap? = null

    init {
        // An offscreen software layer makes SRC_IN combine with the mask drawn in this view, not
        // with whatever the window holds beneath it.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    private fun drawMaskedBitmap(bitmap: Bitmap, canvas: Canvas) {
        // Drawing using the Porter-Duff Xfermod.SRC_IN transfer mode allows drawing only the parts
        // of the source drawable which intersect with the destination drawable.

        canvas.drawBitmap(destBitmap, null, destRect, destPaint)

        srcPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, null, fullRect, srcPaint)
    }

    fun getCroppedBitmap() : Bitmap {
        // Sized to the mask rectangle. Before the first onSizeChanged, destRect is empty and
        // createBitmap rejects a zero size.
        val croppedBitmap = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(croppedBitmap)
        // Shifts the view so the centered mask lands at the origin. In a 1000x800 view with a
        // 490x490 mask, the offset is (-255, -155).
        canvas.translate(-(width / 2f - destRect.width() / 2f), -(height / 2f - destRect.height() / 2f))

        draw(canvas)

        return croppedBitmap
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        sourceBitmap?.also { bitmap ->
            drawMaskedBitmap(bitmap, canvas)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Must run before onSizeChanged, which reads the mask's size. A view constructed without
        // inflation leaves destBitmap uninitialized.
        destBitmap = BitmapFactory.decodeResource(resources, DrawableIds.grab_photo_mask)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        insetRect.set(0, 0, w, h)
        insetRect.inset(w / 4, h / 4)

        fullRect.set(0, 0, w, h)

        val ratio = destBitmap.height.toFloat() / destBitmap.width.toFloat()

        // The mask is centered and takes 49% of the view width, keeping its aspect ratio
        val halfWidth = w * 0.49f / 2f
        // A 200x300 mask in a 1000-pixel-wide view gets a half-width of 245 and a half-height of
        // 367.5.
        val halfHeight = ratio * halfWidth

        destRect.set(
            (w / 2f - halfWidth).roundToPixel(),
            (h / 2f - halfHeight).roundToPixel(),
            (w / 2f + halfWidth).roundToPixel(),
            (h / 2f + halfHeight).roundToPixel()
        )
    }

    fun setBitmap(bitmap: Bitmap) {
        this.sourceBitmap = bitmap
        invalidate()
    }
}
