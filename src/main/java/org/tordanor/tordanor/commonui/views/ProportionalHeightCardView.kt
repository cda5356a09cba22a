/*
 * Measures the card with a height fixed at its width times heightRatio, ignoring the height the
 * parent offers.
 */
package org.tordanor.tordanor.commonui.views

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView

/**
 * A card view which dynamic height changes based on width.
 */
class ProportionalHeightCardView(context: Context, attrs: AttributeSet?) : CardView(context, attrs) {

    var heightRatio = 1.0
        set(value) {
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A width of 300 with a ratio of 0.5 gives an exact height of 150, and the product is
        // truncated to an integer.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((MeasureSpec.getSize(widthMeasureSpec) * heightRatio).toInt(), MeasureSpec.EXACTLY))
    }

    companion object {
        const val DEFAULT_VALUE = 8
    }
}
