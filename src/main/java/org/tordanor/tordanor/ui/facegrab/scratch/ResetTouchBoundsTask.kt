package org.tordanor.tordanor.ui.facegrab.scratch

import android.view.View

// Helper Runnable for resetting ScratchView's touch bounds
class ResetTouchBoundsTask(
        private val view: View,
        private val scratchView: ScratchView
) : Runnable {

    /**
     * Example: width 1080, inset 20 → touches accepted for x in 20..1060.
     */
    override fun run() {
        // Runs before the first draw, when the view has its dimensions.
        scratchView.touchXStart = scratchView.touchHorizontalInset
        scratchView.touchXEnd = scratchView.width - scratchView.touchHorizontalInset
    }
}
