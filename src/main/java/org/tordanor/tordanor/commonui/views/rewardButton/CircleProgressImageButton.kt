/*
 * Draws a pie-shaped progress wedge over a background bitmap, animates it toward new values, and
 * plays a sparkle effect when an animation finishes. Full progress is reported through
 * onFullProgressReached either by a click or one second after a sparkle ends at 100. clickAllowed
 * and fullProgressArmed together keep that delayed report from firing after a click has already
 * reported. The sparkle is redrawn by a background timer that posts invalidations to a main-thread
 * Handler. That Handler also holds the click cooldown and the delayed report, so clearing it
 * affects all three.
 */
package org.tordanor.tordanor.commonui.views.rewardButton

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.widget.p
import effects.SparkleEffect
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import res.StyleableRes
import utils.dpToPx

class CircleProgressImageButton(context: Context, attrs: AttributeSet) : p(context, attrs) {
    /**
     * Pixels trimmed from every side of the view to get the wedge's bounds.
     */
    private var ringInset: Float = 0f
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val handler = Handler(Looper.getMainLooper())
    private val imageBounds = Rect()
    private val progressBounds = RectF()
    private var progressAnimator: ValueAnimator? = null
    private var backgroundImage: Bitmap? = null
    private var sparkleEffect: SparkleEffect? = null
    private var animationTimer: Timer? = null
    var onFullProgressReached: (() -> Unit)? = null

    // Prevents multiple clicks on button.
    private var clickAllowed = true

    // Whether reaching full progress may still invoke the callback after the sparkle ends.
    private var fullProgressArmed = true

    private var offsetX: Float = 0f
    private var offsetY: Float = 0f

    var progress: Float = 0f
        set(value) {
            // Clamps into 0..100, so 150 becomes 100 and -5 becomes 0, and the sweep angle in
            // onDraw stays within 0..360.
            field = value.clampProgress()
        }

    init {
        context.theme.obtainStyledAttributes(
                attrs, StyleableRes.CircleProgressImageButton, 0, 0).apply {
            // The TypedArray is recycled in finally, so it is released even if reading an
            // attribute throws.
            try {
                progressColor = getColor(StyleableRes.progressColor, 0)
                ringInset = getDimensionPixelSize(StyleableRes.ringInset, 0).toFloat()
                progress = getFloat(StyleableRes.progress, 0f)
                backgroundImageResource = getResourceId(StyleableRes.backgroundImage, 0)

                backgroundImage = BitmapFactory.decodeResource(resources, backgroundImageResource)
            } finally {
                recycle()
            }
        }

        setOnClickListener { handleClick() }
    }

    private fun cancelProgressAnimator() {
        // Listeners come off before cancel, which also delivers onAnimationEnd; otherwise
        // cancelling a running fill would start a sparkle.
        progressAnimator?.removeAllUpdateListeners()
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()
    }

    private fun handleClick() {
        if (clickAllowed) {
            // Reports on every allowed click, whatever the progress. Clearing fullProgressArmed
            // then keeps the post-sparkle report from repeating it, and further clicks are blocked
            // for 300 ms.
            onFullProgressReached?.invoke()
            clickAllowed = false
            fullProgressArmed = false

            // Add delay after click to prevent multiple clicks.
            handler.postDelayed({ clickAllowed = true }, 300)
        }
    }

    private fun Float.clampProgress(): Float {
        return if (this > 100f) 100f else if (this < 0f) 0f else this
    }

    // Read from the paint, which the setter keeps in step: this initializer runs after init and
    // resets the field to 0.
    var progressColor: Int = 0
        get() = progressPaint.color
        set(value) {
            progressPaint.color = value
            field = value

            invalidate()
        }

    var backgroundImageResource: Int = 0
        set(value) {
            backgroundImage = BitmapFactory.decodeResource(resources, value)
            field = value
            invalidate()
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        progressPaint.strokeCap = Paint.Cap.ROUND
        progressPaint.color = progressColor
    }

    fun setInitialProgress(progress: Float) {
        // Sets the value without animation or sparkle and leaves fullProgressArmed untouched.
        this.progress = progress
        invalidate()
    }

    @Suppress("unused")
    fun setProgressAndAnimate(prog: Float) {
        val targetProgress = prog.clampProgress()

        // The comparison happens after clamping, so asking for 120 while at 100 does nothing and
        // does not re-arm the report.
        if (targetProgress == progress) return

        // Each new target re-arms the post-sparkle report that an earlier click may have disarmed.
        fullProgressArmed = true

        // Animating needs the view attached and laid out; otherwise the value jumps and no sparkle
        // plays. For example, going from 40 to 90, the wedge holds at 40 for the first 1000 ms,
        // then grows over the next 1000 ms.
        if (isAttachedToWindow && width > 0) {
            cancelProgressAnimator()

            progressAnimator = ValueAnimator
                    .ofFloat(progress, targetProgress)
                    .apply {
                        duration = 1000
                        startDelay = 1000
                        interpolator = AccelerateDecelerateInterpolator()

                        addUpdateListener { animation ->
                            progress = animation.animatedValue as Float
                            invalidate()
                        }

                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {}

                            override fun onAnimationEnd(animation: Animator?) {
                                startSparkle()
                            }

                            override fun onAnimationCancel(animation: Animator?) {}

                            override fun onAnimationStart(animation: Animator?) {}
                        })

                        start()
                    }
        } else {
            progress = targetProgress
            invalidate()
        }
    }

    private fun startSparkle() {
        // The sparkle is sized from the measured size, so nothing runs before a measure pass.
        if (measuredWidth == 0 || measuredHeight == 0) {
            return
        }

        // Any earlier sparkle timer is stopped so only one drives redraws.
        animationTimer?.cancel()
        animationTimer?.purge()

        // Also drops pending click re-enables and earlier full-progress reports; a dropped
        // re-enable is posted again.
        handler.removeCallbacksAndMessages(null)
        if (!clickAllowed) handler.postDelayed({ clickAllowed = true }, 300)

        // The timer thread fires every 15 ms, about 66 times a second. invalidate is posted to the
        // main looper because the view must be redrawn from the UI thread.
        animationTimer = fixedRateTimer("sparkleAnimator", false, 0, 15) {
            handler.post { invalidate() }
        }

        sparkleEffect = SparkleEffect(context,
                measuredWidth.toFloat(),
                measuredHeight.toFloat(),
                dpToPx(20)).apply {
            prepare()
            start()

            setOnFinished {
                // Stop invalidating the view after we're done with the animation.
                animationTimer?.cancel()
                animationTimer?.purge()

                // Invalidate one last time after the timer is stopped.
                handler.post { this@CircleProgressImageButton.invalidate() }

                // One second after the sparkle ends, report full progress unless a click already did.
                if (progress == 100f) {
                    handler.postDelayed({
                        // If a click came during the sparkle, fullProgressArmed is false, so only
                        // clickAllowed is restored and no second report is made.
                        if (clickAllowed && fullProgressArmed) {
                            onFullProgressReached?.invoke()
                        } else {
                            clickAllowed = true
                        }
                    }, 1000)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops every pending source of redraws and callbacks. Clicks are reopened here because
        // the cooldown that would have reopened them was just removed.
        cancelProgressAnimator()

        animationTimer?.cancel()
        animationTimer?.purge()

        handler.removeCallbacksAndMessages(null)
        clickAllowed = true
    }

    override fun onDraw(canvas: Canvas) {
        backgroundImage?.let {
            // The bitmap is stretched to fill the whole view.
            imageBounds.set(0, 0, width, height)
            canvas.drawBitmap(it, null, imageBounds, null)
        }

        val paddingTotal = ringInset

        val left = 0f + paddingTotal + offsetX
        val top = 0f + paddingTotal + offsetY
        val right = width - ringInset + offsetX
        val bottom = height - ringInset + offsetY
        // A progress of 25 gives 90°: starting at -90 (twelve o'clock), the wedge sweeps clockwise
        // to three o'clock.
        val angle: Float = progress / 100f * 360f

        if (progress > 0f) {
            progressBounds.set(left, top, right, bottom)
            // With useCenter true, the arc is joined to the center, filling a pie slice rather
            // than stroking a ring.
            canvas.drawArc(progressBounds, -90f, angle, true, progressPaint)
        }

        // The view's own content draws over the wedge, and the sparkle draws over both.
        super.onDraw(canvas)

        sparkleEffect?.apply {
            // The effect is advanced by wall-clock time on each frame the timer requests.
            setTime(System.currentTimeMillis())
            draw(canvas)
        }
    }
}
