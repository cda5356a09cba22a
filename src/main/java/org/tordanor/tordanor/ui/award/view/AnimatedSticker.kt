/*
 * Draws a sticker in two layers: an empty bitmap centered at its own size, and a full bitmap
 * scaled to the empty one's width and pinned to its top-left corner. startAnimation builds a
 * SlideAnimation over the empty bitmap's rectangle. Its animator feeds a progress value into
 * onDraw, which clips the full bitmap so it is revealed from left to right. Before an animation
 * exists, and after it finishes or is stopped, onDraw paints the full bitmap whole. stopAnimation
 * drops the animation without firing its completion callback.
 */
package org.tordanor.tordanor.ui.award.view

import Hl.Logger
import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator

class AnimatedSticker @JvmOverloads constructor(
        context: Context, attributeSet: AttributeSet) :
        View(context, attributeSet) {

    private var animation: SlideAnimation? = null

    /**
     * Setting this does not invalidate, so a new full bitmap only appears on the next redraw; the
     * empty bitmap's setter does trigger one.
     */
    public var fullStickerBitmap: Bitmap? = null

    public var emptyStickerBitmap: Bitmap? = null
        set (value) {
            field = value
            invalidate()
        }

    private val emptyPaint = Paint()

    private val fullPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isDither = true
        isFilterBitmap = true
    }

    /**
     * Example: a 300x200 view and a 100x80 bitmap give xPos 100 and yPos 60, so the rect is (100,
     * 60, 200, 140); before layout, width and height are 0 and the offsets come out negative.
     */
    private fun computeCenteredRect(bitmap: Bitmap): Rect {
        val xPos = (width - bitmap.width) / 2
        val yPos = (height - bitmap.height) / 2

        val maxX = xPos + bitmap.width
        val maxY = yPos + bitmap.height

        return Rect(xPos, yPos, maxX, maxY)
    }

    fun startAnimation(onAnimationComplete: () -> Unit) {
        // With no empty bitmap nothing starts and onAnimationComplete is never called; the region
        // is captured here, so a later resize does not move the reveal.
        emptyStickerBitmap?.let {
            val centerRect = computeCenteredRect(it)
            val slideAnimation = SlideAnimation(centerRect, onAnimationComplete)
            slideAnimation.start()
            animation = slideAnimation
        }
    }

    fun stopAnimation() {
        animation?.cancel()
        animation = null
    }

    /**
     * The scale makes the full bitmap as wide as the empty one: a 100 px empty bitmap and a 200 px
     * full bitmap give 0.5. preScale applies the scale before the translation, so the scaled
     * bitmap's top-left lands on the empty bitmap's top-left, and the height uses the same factor.
     * Without an empty bitmap, the identity matrix draws the full bitmap unscaled at the view's
     * origin.
     */
    fun computeMatrix(bitmap: Bitmap): Matrix {
        val matrix = Matrix()

        emptyStickerBitmap?.let { centerBitmap ->
            val scale = (centerBitmap.width.toFloat() / bitmap.width.toFloat())

            val centerRect = computeCenteredRect(centerBitmap)

            matrix.setTranslate(centerRect.left.toFloat(), centerRect.top.toFloat())
            matrix.preScale(scale, scale)
        }

        return matrix
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        emptyStickerBitmap?.let { centerBitmap ->
            canvas.drawBitmap(centerBitmap, null,
                    computeCenteredRect(centerBitmap), emptyPaint)
        }

        // Copied to a local so the smart cast holds for the var property; the check is true only
        // for a non-null, unfinished animation, so null takes the else branch.
        val animation = animation

        if (animation?.isFinished == false) {
            animation.drawReveal(canvas)
        } else {
            fullStickerBitmap?.let { fullBitmap ->
                canvas.drawBitmap(fullBitmap, computeMatrix(fullBitmap), fullPaint)
            }
        }
    }

    /**
     * Inner so it can reach the outer fullStickerBitmap, computeMatrix and invalidate.
     */
    private inner class SlideAnimation(private val region: Rect, private val onComplete: () -> Unit) {

        private var progress = 0.0f

        var isFinished: Boolean = false
            private set

        private var revealRect: RectF? = null

        private var animator: ValueAnimator? = null

        private val placeholderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.LTGRAY
        }

        private fun updateListener(animation: ValueAnimator) {
            // animatedFraction is the interpolated fraction; with AccelerateInterpolator(1.6) it
            // equals t^3.2, so halfway through the 700 ms it is about 0.11.
            progress = animation.animatedFraction

            invalidate()
        }

        fun drawReveal(canvas: Canvas) {
            region.let { region ->
                if (revealRect == null) {
                    revealRect = RectF()
                }

                revealRect?.apply {
                    set(region)

                    offset(-region.width().toFloat(), 0.0f)
                }

                canvas.save()

                // Shows the full sticker from the left edge up to the current progress
                val width = region.width()
                // Example: with region left 100, width 100 and progress 0.3, the clip spans x 0 to
                // 130. The full bitmap starts at x 100, so 30 px of it show. At progress 0, during
                // the start delay, none of it shows.
                canvas.clipRect(region.left.toFloat() - width, region.top.toFloat(),
                    region.left + width * progress, region.bottom.toFloat())

                fullStickerBitmap?.let { fullBitmap ->
                    canvas.drawBitmap(fullBitmap, computeMatrix(fullBitmap), fullPaint)
                } ?: run {
                    // Without a full bitmap, only the empty layer shows for this frame.
                    Logger.log("no bitmap!")
                }

                // Undoes the clip so it does not affect anything drawn later on the same canvas.
                canvas.restore()

            }
        }

        fun cancel() {
            // Animator.cancel also dispatches onAnimationCancel and onAnimationEnd, so the
            // listeners are removed first; this keeps onComplete from firing and isFinished from
            // being set.
            animator?.removeAllListeners()
            animator?.removeAllUpdateListeners()
            animator?.cancel()
            animator = null
        }

        fun start() {
            val valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
                // The reveal waits 600 ms and then runs 700 ms, so it completes about 1.3 s after
                // start.
                startDelay = 600
                duration = 700
                interpolator = AccelerateInterpolator(1.6f)
                addUpdateListener(this@SlideAnimation::updateListener)

                addListener(object: AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) = Unit

                    override fun onAnimationEnd(animation: Animator) = Unit

                    override fun onAnimationCancel(animation: Animator) {
                        // Marks the animation finished so onDraw paints the full bitmap whole.
                        isFinished = true
                    }

                    override fun onAnimationStart(animation: Animator) = Unit

                })

                addListener(object : AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // isFinished is set before onComplete runs, so anything the callback
                        // triggers sees the finished state and onDraw falls back to the plain full
                        // drawing.
                        isFinished = true

                        onComplete.invoke()
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
            }

            valueAnimator.start()
            animator = valueAnimator
        }
    }
}
