/*
 * Fills a row with numSteps inflated dot items (3 if the attribute is unset) and shows progress by
 * marking the first N of them as activated.
 */
package org.tordanor.tordanor.ui.facegrab.views

import appres.R

import bindings.ItemDotStepBinding

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.core.view.children

class DotStepsLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    private val inflater = LayoutInflater.from(context)

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.DotStepsLayout, 0, 0).apply {
            val dotCount = getInt(R.styleable.DotStepsLayout_numSteps, 3)
            // Only the count is read, so the attributes are recycled before inflating.
            recycle()

            for (i in 0 until dotCount) {
                ItemDotStepBinding.inflate(inflater, this@DotStepsLayout, true)
            }
        }
    }

    fun setProgress(progress: Int) {
        val indexedChildren = getIndexedChildren()

        indexedChildren.forEach {
            it.isActivated = false
        }

        // Progress 0 leaves all dots off, a value above the count turns all on, and a negative
        // value makes take throw.
        indexedChildren.take(progress).forEach {
            it.isActivated = true
        }
    }

    private fun getIndexedChildren(): Sequence<View> {
        return children
    }

    companion object
}
