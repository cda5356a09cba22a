/*
 * Displays a bitmap scaled to the view's width minus the image insets and centred vertically, and
 * lets one finger at a time scratch strokes over it. Each touch-down inside the touch bounds
 * starts a ScratchStep that holds a path and the stroke width at that moment, moves extend that
 * path, and up or cancel ends it. onDraw replays every step with a CLEAR paint over the image on
 * each frame, and undoLastScratch drops the newest step. getErasedFaceBitmap maps the view-space
 * paths back to bitmap pixels with the inverse of the display matrix and erases them from a copy.
 * The touch bounds are set once before the first draw, and the matrix is rebuilt whenever the size
 * or the bitmap changes.
 */
package org.tordanor.tordanor.ui.facegrab.scratch

import appres.R

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.view.OneShotPreDrawListener

import facegrab.ScratchStep

class ScratchView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    companion object

    /**
     * Shared by onDraw and getErasedFaceBitmap, which both change its stroke width for each step
     * and then put it back.
     */
    private val erasePaint: Paint
    private val overlayPaint: Paint
    private val imageMatrix = Matrix()

    private var faceScale: Float = 1f
    private var drawWidth: Int = 0
    /**
     * Only the stroke-width preview posts here, but removeCallbacksAndMessages(null) clears every
     * pending task on this handler.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Thickness of the erase stroke.
     */
    var eraseStrokeWidth: Float = 40f
        set(value) {
            field = value
            erasePaint.strokeWidth = value

            // Cancels an earlier hide so a new 500 ms preview window starts.
            handler.removeCallbacksAndMessages(null)

            // The preview circle sits at the horizontal centre and a quarter of the height, with
            // radius eraseStrokeWidth / 2, so 40 gives 20 px.
            touchPoint = PointF(width / 2f, height / 4f)

            // Hides the preview after 500 ms unless a touch-down or another width change cancels
            // it first.
            handler.postDelayed({
                touchPoint = null
                invalidate()
            }, 500)

            invalidate()
        }

    /**
     * How much inset should be shown for the final image.
     * NOTE: Basically equals padding.
     */
    var imageHorizontalInset: Int = 0

    /**
     * We sometimes want a bit bigger touch area.
     */
    var touchHorizontalInset: Int = 0
    /**
     * Inclusive x range in view pixels where a stroke may start; until ResetTouchBoundsTask runs,
     * any x from 0 up is accepted, and afterwards width 1080 with inset 24 accepts 24..1056.
     */
    var touchXStart = 0
    var touchXEnd = Int.MAX_VALUE

    private var currentPath: Path? = null
    /**
     * Pointer that draws the current stroke, or null when no stroke is active; this is what keeps
     * drawing to one finger.
     */
    private var activePointerId: Int? = null

    var faceBitmap: Bitmap? = null
        set(value) {
            field = value
            updateImageMatrix()
            invalidate()
        }

    /**
     * Strokes in view coordinates, in drawing order; undo removes from the end.
     */
    val scratchSteps: MutableList<ScratchStep> = mutableListOf()

    var onDrawBegin: (() -> Unit)? = null
    var onDrawEnd: (() -> Unit)? = null
    private var touchPoint: PointF? = null

    init {
        erasePaint = Paint().apply {
            color = Color.RED
            strokeWidth = eraseStrokeWidth
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // CLEAR turns the stroke's pixels transparent, so the red color never shows.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        overlayPaint = Paint().apply {
            color = 0x80FFFFFF.toInt()
            style = Paint.Style.FILL
        }

        // Draws into an off-screen software layer, so the CLEAR strokes in onDraw erase only what
        // this view drew into that layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Load attributes.
        context.theme.obtainStyledAttributes(attrs, R.styleable.ScratchView, 0, 0)
                .apply {
                    try {
                        imageHorizontalInset = getDimensionPixelSize(R.styleable.ScratchView_face_image_horizontal_inset, 0)
                        touchHorizontalInset = getDimensionPixelSize(R.styleable.ScratchView_face_touch_horizontal_inset, 0)

                        // Throws IllegalArgumentException during inflation unless the touch area
                        // is at least as wide as the image area.
                        require(touchHorizontalInset <= imageHorizontalInset) {
                            "Attribute 'face_touch_horizontal_inset' should not be larger than 'face_image_horizontal_inset'."
                        }

                        // Runs once just before the first draw, when width is known.
                        OneShotPreDrawListener.add(this@ScratchView, ResetTouchBoundsTask(this@ScratchView, this@ScratchView))

                        // Falls back to the half-transparent white set above.
                        overlayPaint.color = getInt(R.styleable.ScratchView_cursor_color, overlayPaint.color)
                    } finally {
                        recycle()
                    }
                }

        setOnTouchListener { _, event ->
            when (event?.actionMasked) {

                // A finger added later can also start a stroke, but only while no stroke is
                // active.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    // Only allow one finger at a time
                    val pointerIndex: Int = event.actionIndex
                    val x = event.getX(pointerIndex)
                    val y = event.getY(pointerIndex)

                    // Only allow touch if it's inside our image area and if one pointer isn't already active.
                    if (activePointerId == null && x.toInt() in touchXStart..touchXEnd) {
                        activePointerId = event.getPointerId(pointerIndex)

                        // Stops a pending preview hide so it does not clear the cursor under the
                        // finger.
                        handler.removeCallbacksAndMessages(null)

                        onDrawBegin?.invoke()
                        touchPoint = PointF(x, y)

                        // Begin new path
                        val path = Path().apply { moveTo(x, y) }

                        // The width is stored per step, so later width changes leave earlier
                        // strokes as they were.
                        scratchSteps.add(ScratchStep(path, eraseStrokeWidth))
                        currentPath = path
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    activePointerId?.let { id ->
                        val index = event.findPointerIndex(id)
                        // findPointerIndex gives -1 when the drawing pointer is not in this event,
                        // and the move is then ignored.
                        if (index != -1) {
                            val x = event.getX(index)
                            val y = event.getY(index)
                            // currentPath is the same object held by the last ScratchStep, so this
                            // extends that step.
                            currentPath?.lineTo(x, y)
                            touchPoint = PointF(x, y)
                        }
                    }
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_POINTER_UP,
                MotionEvent.ACTION_CANCEL -> {
                    val pointerIndex = event.actionIndex
                    val pointerId = event.getPointerId(pointerIndex)

                    // Lifting any other finger leaves the current stroke running. A cancel reports
                    // index 0 whichever finger drew, and ends the stroke.
                    if (activePointerId != null && (pointerId == activePointerId || event.actionMasked == MotionEvent.ACTION_CANCEL)) {
                        activePointerId = null
                        onDrawEnd?.invoke()
                        currentPath = null
                        touchPoint = null
                        // Reports the finished stroke as a click, so click listeners and
                        // accessibility see it.
                        performClick()
                    }
                }
            }
            // Redraws after every event, even ignored ones; returning true consumes them all.
            invalidate()
            true
        }
    }

    private fun updateImageMatrix() {
        // Width 1080 with inset 40 gives drawWidth 1000.
        drawWidth = width - imageHorizontalInset * 2

        // Fits the bitmap's width to drawWidth: a 500x600 bitmap gets faceScale 2 and height 1200,
        // so in a 1400-high view offsetY is 100 and offsetX 40.
        faceBitmap?.let { bmp ->

            faceScale = drawWidth.toFloat() / bmp.width
            val scaledHeight = bmp.height * faceScale

            val offsetX = imageHorizontalInset.toFloat()
            val offsetY = (height - scaledHeight) / 2f

            // Reset matrix completely
            imageMatrix.setScale(faceScale, faceScale)
            // Applied after the scale, so the offset is in view pixels.
            imageMatrix.postTranslate(offsetX, offsetY)
        }
    }

    /**
     * Does nothing when there are no steps.
     */
    fun undoLastScratch() {
        if (scratchSteps.isNotEmpty()) {
            scratchSteps.removeAt(scratchSteps.size - 1)
            invalidate()
        }
    }

    /**
     * Returns null with no bitmap or before layout.
     */
    fun getErasedFaceBitmap(): Bitmap? {
        val bitmap = faceBitmap ?: return null

        if (width == 0 || height == 0) {
            return null
        }

        val scaledHeight = bitmap.height * faceScale
        val offsetX = imageHorizontalInset.toFloat()
        val offsetY = (height - scaledHeight) / 2f

        // A mutable ARGB_8888 copy has alpha for the erased pixels and leaves faceBitmap
        // unchanged.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)

        val scaleBack = 1f / faceScale
        // Inverse of imageMatrix: with faceScale 2 and offset (40, 100), view point (240, 300)
        // maps to 240 * 0.5 - 20 = 100 and 300 * 0.5 - 50 = 100.
        val restoreMatrix = Matrix().apply {
            setScale(scaleBack, scaleBack)
            postTranslate(-offsetX * scaleBack, -offsetY * scaleBack)
        }

        val originalStrokeWidth = erasePaint.strokeWidth
        for (step in scratchSteps) {
            val transformedPath = Path()
            step.path.transform(restoreMatrix, transformedPath)

            // Widths scale the same way, so 40 view pixels become 20 bitmap pixels at faceScale 2.
            erasePaint.strokeWidth = step.strokeWidth * scaleBack
            canvas.drawPath(transformedPath, erasePaint)
        }

        // Restores the shared paint for onDraw.
        erasePaint.strokeWidth = originalStrokeWidth

        return result
    }

    /**
     * Becomes false again once every step is undone.
     */
    val hasBeenModified: Boolean
        get() = scratchSteps.size > 0

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops a pending preview hide so it cannot run after detach.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw face image in fixed position
        faceBitmap?.let {
            // The image must be drawn before the strokes so that they clear it.
            canvas.drawBitmap(it, imageMatrix, null)
        }

        // Draw scratch strokes
        scratchSteps.forEach { step ->
            erasePaint.strokeWidth = step.strokeWidth
            canvas.drawPath(step.path, erasePaint)
        }

        touchPoint?.let {
            // Drawn after the strokes with a normal paint, so the cursor stays visible over erased
            // areas.
            canvas.drawCircle(it.x, it.y, eraseStrokeWidth / 2f, overlayPaint)
        }

        // Leaves the shared paint at the current width after each step changed it.
        erasePaint.strokeWidth = eraseStrokeWidth
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recomputes scale and offsets for the new size.
        updateImageMatrix()
        invalidate()
    }
}
