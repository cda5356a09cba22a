/*
 * Draws star particles over a localized button while it is on screen and the star animation is
 * enabled. The init block reads the star drawable and a sparkle rate from XML, and the rate sets
 * how often stars are spawned. Once the view has a non-zero measured size, two fixed-rate timers
 * run. One posts a new randomly placed star to the main thread each interval, and the other
 * invalidates every 15 ms. The invalidate makes onDraw advance and paint the stage. The animation
 * starts on attach, on size change or when the flag is set, and stops on detach or when the flag
 * is cleared.
 */
package org.tordanor.tordanor.commonui.views.button.sparkle

import effects.StarParticle
import res.R
import scene.Particle
import scene.Stage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet

import java.util.Timer

import kotlin.concurrent.fixedRateTimer
import kotlin.random.Random

import org.tordanor.tordanor.commonui.localization.LocalizedButton

class SparklingButton(
    context: Context,
    attributeSet: AttributeSet
) : LocalizedButton(context, attributeSet) {

    private var sparkleTimer: Timer? = null

    /**
     * Guards startAnimation so that attach, resize and the setter can all call it without stacking
     * timers.
     */
    private var running = false

    private var drawTimer: Timer? = null

    private val stage: Stage = Stage(context).apply {
        setTouchEnabled(false)
        setClearOnDraw(false)
    }

    /**
     * Timer callbacks run off the main thread, so changes to the stage are posted here instead of
     * being made directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val starBitmap: Bitmap
    private val sparkleIntervalMs: Long

    /**
     * Setting true while the animation is already running changes nothing, because startAnimation
     * returns early.
     */
    var starAnimationEnabled: Boolean = true
        set(value) {
            field = value

            if (value) {
                startAnimation()
            } else {
                stopAnimation()
            }
        }

    init {
        val typedArray = context.theme.obtainStyledAttributes(attributeSet, R.styleable.SparklingButton, 0, 0)

        try {
            starBitmap = BitmapFactory.decodeResource(
                typedArray.resources,
                typedArray.getResourceId(R.styleable.SparklingButton_starDrawable, R.drawable.sparkle)
            )

            // The rate is stars per second, so the default 5 gives 1000 / 5 = 200 ms. A rate of 3
            // gives 333 ms after truncation.
            sparkleIntervalMs = (1000f / typedArray.getFloat(R.styleable.SparklingButton_sparkleRate, 5f)).toLong()
        } finally {
            typedArray.recycle()
        }
    }

    private fun getStarParticle(): Particle {
        return StarParticle(starBitmap).apply {
            // nextInt excludes its upper bound, so x falls in 0 until measuredWidth minus
            // getWidth().
            setX(Random.nextInt(0, measuredWidth - getWidth().toInt()).toFloat())
            setY(Random.nextInt(0, measuredHeight - getHeight().toInt()).toFloat())
        }
    }

    private fun stopAnimation() {
        drawTimer?.cancel()
        sparkleTimer?.cancel()

        stage.stop()
        stage.clear()

        // Drops addChild posts that are still queued, so no star appears after the animation
        // stops.
        handler.removeCallbacksAndMessages(null)

        running = false
    }

    private fun startAnimation() {
        // Before measurement there is nothing to place stars in, and onSizeChanged calls this
        // again once a size exists.
        if (measuredWidth == 0 || measuredHeight == 0 || running) return

        stopAnimation()

        running = true

        stage.start()

        sparkleTimer = fixedRateTimer("sparkleTimer", false, 0L, sparkleIntervalMs) {
            handler.post { stage.addChild(getStarParticle()) }
        }

        // 15 ms is roughly 66 redraws per second. postInvalidate is used because this runs on the
        // timer thread.
        drawTimer = fixedRateTimer("drawTimer", false, 0L, 15L) {
            postInvalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (starAnimationEnabled) {
            startAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        stopAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!starAnimationEnabled) return

        stage.update(System.currentTimeMillis())
        stage.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (starAnimationEnabled) {
            startAnimation()
        }
    }
}
