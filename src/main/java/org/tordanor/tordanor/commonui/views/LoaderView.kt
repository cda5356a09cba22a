/*
 * Shows a loader of three pulsing balls. Attaching to a window starts three endlessly repeating
 * animators that scale from 0.45 to 1 and back over 1.1 seconds, each started a third of a cycle
 * apart. Detaching cancels and discards them. Only the first animator triggers redraws, and each
 * redraw reads every animator's current value to set that ball's size and opacity. The color comes
 * from the theme, then from the XML attribute, and can later be replaced through ballColor or
 * setColor.
 */
package org.tordanor.tordanor.commonui.views

import util.Injector
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.animation.AccelerateInterpolator
import androidx.annotation.ColorInt
import kotlin.math.min
import kotlin.math.roundToLong

class LoaderView(context: Context, attrs: AttributeSet? = null) : android.view.View(context, attrs) {

    private val animators = mutableListOf<ValueAnimator>()
    private val duration: Long = 1100
    private val minScale = 0.45f

    private var ballSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, this.resources.displayMetrics).toInt()
    private val paint: Paint

    /**
     * A null value leaves the paint color unchanged but still forces a redraw, and setColor
     * changes the paint without updating this property.
     */
    var ballColor : Int? = null
        set(value) {
            field = value

            if (value != null) {
                paint.color = value
            }

            invalidate()
        }

    init {
        val paint = Paint()

        // ballColor is still null at this point, so the default always comes from the theme
        // attribute.
        val defaultColor = ballColor ?: Injector.getColorFromAttr(context, res.ColorRes.loaderBall, TypedValue(), true)
        paint.color = defaultColor
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true

        val typedArray = context.obtainStyledAttributes(attrs, res.StyleableRes.loaderView, 0, 0)

        try {
            paint.color = typedArray.getColor(res.StyleableRes.loaderViewBallColor, defaultColor)
        } finally {
            typedArray.recycle()
        }

        this.paint = paint
    }

    private fun startAnimations() {
        for (i in 2 downTo 0) {
            val animator = ValueAnimator.ofFloat(minScale, 1f, minScale)
            animator.repeatMode = ValueAnimator.RESTART
            animator.repeatCount = ValueAnimator.INFINITE
            animator.duration = duration
            // Each start is offset by a third of the cycle, rounded: i = 2, 1 and 0 give 733, 367
            // and 0 ms, so the first ball in the list is furthest into its pulse.
            animator.currentPlayTime = (i * (duration / 3.0f)).roundToLong()
            animator.interpolator = AccelerateInterpolator()
            animator.start()

            animators.add(animator)
        }

        // All animators share one duration and are started in the same call, so one listener is
        // enough to redraw every ball.
        animators[0].addUpdateListener { valueAnimator -> invalidateOnUpdate(valueAnimator) }
    }

    private fun invalidateOnUpdate(valueAnimator: ValueAnimator) {
        invalidate()
    }

    private fun stopAnimations() {
        for (animator in animators) {
            animator.cancel()
            animator.removeAllUpdateListeners()
            animator.removeAllListeners()
        }

        // Clearing lets a later attach build a fresh set, and while the list is empty onDraw draws
        // nothing.
        animators.clear()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimations()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimations()
    }

    override fun onDraw(canvas: Canvas) {
        val count = animators.size
        for (i in 0 until count) {
            val animator = animators[i]
            // Each ball is centered in its own third of the width, which is computed with integer
            // division.
            val space = width / 3
            // Opacity follows the scale: 0.45 gives round(114.75) = 115, and 1 gives 255.
            paint.alpha = Math.round(animator.animatedValue as Float * 255.0f)
            canvas.drawCircle(
                    (space * i + space / 2).toFloat(),
                    (height / 2).toFloat(),
                    (ballSize / 2) * animator.animatedValue as Float,
                    paint
            )
        }
    }


    fun setColor(@ColorInt color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var minw: Int = (ballSize * 3)
        var minh = ballSize

        val w = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getMode(heightMeasureSpec)
        val hSize = MeasureSpec.getSize(heightMeasureSpec)

        // An exact spec wins, an at-most spec caps the three-ball width, and an unspecified spec
        // uses it directly; the height follows the same rule with the size of one ball.
        val minWidth = when (w) {
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.AT_MOST -> min(minw, widthSize)
            else -> minw
        }

        val minHeight: Int = when (h) {
            MeasureSpec.EXACTLY -> hSize
            MeasureSpec.AT_MOST -> min(minh, hSize)
            else -> minh
        }

        setMeasuredDimension(minWidth, minHeight)
    }
}
