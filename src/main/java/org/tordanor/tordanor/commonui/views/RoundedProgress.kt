/*
 * Draws a horizontal progress bar as a round-capped track line with a progress line over it, both
 * centered vertically. progress is drawn as a fraction of the track, where 1 reaches the track's
 * right end. animateProgress either sets the value at once or animates from the current value, and
 * any running animation is cancelled before a new one starts or when the view detaches. The colors
 * and the 10dp stroke width are set only when inflation finishes.
 */
package org.tordanor.tordanor.commonui.views

import util.Injector
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * Simple progress bar showing progress with rounded corners and some options for animated progress.
 */
class RoundedProgress(context: Context, attrs: AttributeSet?)
    : View(context, attrs) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var progressAnimator: ValueAnimator? = null

    private var strokeWidth: Float = 0f

    var progress: Float = 0f
        set(value) {
            field = value

            invalidate()
        }

    private fun updateProgress(valueAnimator: ValueAnimator) {
        progress = valueAnimator.animatedValue as Float

        invalidate()
    }

    private fun cancelAnimation() {
        if (progressAnimator != null) {
            progressAnimator!!.cancel()
        }
    }

    fun animateProgress(newProgress: Float) {
        // A NaN target is replaced by zero.
        val actualProgress = if (newProgress.isNaN()) 0.0f else newProgress

        // Before attachment or layout there is no width to animate across, so the value is applied
        // directly.
        if (!isAttachedToWindow || width <= 0) {
            progress = actualProgress
            invalidate()
            return
        }

        cancelAnimation()
        // Starting from the current value lets a new animation continue from where the cancelled
        // one stopped.
        progressAnimator = ValueAnimator.ofFloat(progress, actualProgress)

        progressAnimator?.interpolator = AccelerateDecelerateInterpolator()

        progressAnimator?.addUpdateListener { valueAnimator -> updateProgress(valueAnimator) }

        progressAnimator?.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        cancelAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Insetting by half the stroke keeps the round caps inside the view: a width of 200 and a
        // stroke of 30 give a line from 15 to 185, and a progress of 0.5 ends at 100.
        val availableWidth = width.toFloat() - strokeWidth
        val startX = strokeWidth / 2f
        val startY = height / 2f



        canvas.drawLine(startX, startY, width - startX, startY, trackPaint)

        if (progress > 0) {
            canvas.drawLine(startX, startY, startX + progress * availableWidth, startY, progressPaint)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        trackPaint.strokeCap = Paint.Cap.ROUND
        progressPaint.strokeCap = Paint.Cap.ROUND

        trackPaint.color = Injector.getColorFromAttr(context, res.ColorRes.progressTrack, TypedValue(), true)
        progressPaint.color = Injector.getColorFromAttr(context, res.ColorRes.progressFill, TypedValue(), true)

        strokeWidth = Injector.floatDpToPx(10f)

        trackPaint.strokeWidth = strokeWidth
        progressPaint.strokeWidth = strokeWidth
    }
}
