/*
 * On its single run, sets the PhotoView's maximum horizontal and vertical space to its size times
 * (1 − minImageVisible); for example, 0.8 gives 20%.
 */
package org.tordanor.tordanor.ui.facegrab.align

import android.view.View
import com.github.chrisbanes.photoview.PhotoView

class MaxSpaceUpdater(
    private val view: View,
    private val minImageVisible: Float
) : Runnable {
    override fun run() {
        val paddingPct = 1f - minImageVisible
        (view as PhotoView).apply {
            setMaximumHorizontalSpace(width * paddingPct)
            setMaximumVerticalSpace(height * paddingPct)
        }
    }
}
