/*
 * Draws a bar rising from the bottom, with a height of level times the view height, and a
 * horizontal line placed by threshold on the same scale. onDraw picks the bar colour on each
 * frame: green only when level is strictly above threshold, light gray otherwise. The line is red
 * when calibrated and black when not.
 */
package org.tordanor.tordanor.ui.repeatexercise.fragment.video.sound

import extensions.dp
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class SoundView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var level: Float = 0f
    private val levelColor = Color.GREEN
    private val idleColor = Color.LTGRAY
    private val calibratedColor = Color.RED
    private val uncalibratedColor = Color.BLACK

    /**
     * Until setThreshold is called, -100 puts the line at height * 101 from the top, which is
     * below the view, so only the bar shows.
     */
    private var threshold: Float = -100f

    private val levelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thresholdPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = calibratedColor
        strokeWidth = 2.dp
    }

    fun setThreshold(treshold: Float, calibrated: Boolean) {
        threshold = treshold

        if (calibrated) {
            thresholdPaint.color = calibratedColor
        } else {
            thresholdPaint.color = uncalibratedColor
        }

        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (threshold < level) {
            levelPaint.color = levelColor
        } else {
            levelPaint.color = idleColor
        }

        // Example: height 200, level 0.5 and threshold 0.3 give a bar from y 100 to y 200 and the
        // line at y 140.
        val y = height * level
        val ty = height - height * threshold

        // Draw background rectangle, this is bottom aligned.
        canvas.drawRect(
            0f,
            height - y,
            width * 1.0f,
            height.toFloat(),
            levelPaint
        )

        // Draw threshold line
        canvas.drawLine(0f, ty, width * 1.0f, ty, thresholdPaint)
    }

    fun setLevel(level: Float) {
        this.level = level
        invalidate()
    }

}
