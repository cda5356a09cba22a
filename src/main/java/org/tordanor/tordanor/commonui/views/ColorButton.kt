/*
 * Draws a button as a filled circle with an outlined ring, then lets the button draw its text on
 * top. Both colors come from theme attributes, and XML attributes read during construction can
 * override the fill color and stroke width. After inflation the background is removed, the stroke
 * width is pushed into the stroke paint, and an oval outline matching the view's bounds is
 * installed. setButtonColor changes only the fill color at runtime.
 */
package org.tordanor.tordanor.commonui.views

import util.Injector
import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatButton

open class ColorButton(context: Context, attrs: AttributeSet) : AppCompatButton(context, attrs) {

    private val strokePaint: Paint
    private val fillPaint: Paint

    private var strokeWidth: Float = 0f

    init {

        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Injector.getColorFromAttr(context, res.ColorRes.colorButtonStroke)
            style = Paint.Style.STROKE
        }

        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Default ring width of 3dp, kept unless the XML attribute gives a nonzero value.
        strokeWidth = Injector.intDpToPx(3)

        loadAttributes(attrs)
    }

    private fun loadAttributes(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, res.StyleableRes.colorButton)


        val defaultColor = Injector.getColorFromAttr(context, res.ColorRes.colorButtonFill)

        val fillColor = a.getColor(res.StyleableRes.colorButtonColor, defaultColor)

        val strokeWidth = a.getDimension(res.StyleableRes.colorButtonStrokeWidth, 0f)

        if (strokeWidth != 0f) {
            this.strokeWidth = strokeWidth
        }

        fillPaint.color = fillColor

        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The radius comes from the height only, inset by half the stroke so the ring's outer edge
        // touches the top and bottom: a height of 100 and a stroke of 6 give a radius of 47.
        val radius = cy - strokeWidth / 2
        canvas.drawCircle(cx, cy, radius, fillPaint)
        canvas.drawCircle(cx, cy, radius, strokePaint)

        super.onDraw(canvas)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // always remove background
        background = null

        strokePaint.strokeWidth = strokeWidth

        outlineProvider = OvalOutlineProvider()
    }

    class OvalOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setAlpha(0.99f)
            outline.setOval(0, 0, view.width, view.height)
        }
    }

    fun setButtonColor(@ColorInt color: Int) {
        fillPaint.color = color

        invalidate()
    }
}
