/*
 * A text view that keeps an active flag and shows it either by an animation or, without animation,
 * by setting alpha to 1 when active and 0.4 when inactive.
 */
package org.tordanor.tordanor.commonui.ui.idle

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import sf.Idling
import sf.IdlingAnimations
import sf.PhotoView

/**
 * Simple [AppCompatTextView] which in addition reacts to [Idling] actions.
 * */
class IdlingTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr), Idling {
    /**
     * The listener is only stored here; this class never calls it.
     */
    override var listener: PhotoView? = null

    private var isActive = true

    override fun setActivated(active: Boolean, animate: Boolean) {
        if (animate) {
            // The flag is set before the animation starts, so it already holds the new value while
            // the animation is still running.
            isActive = active
            IdlingAnimations.animate(this, active)
        } else {
            isActive = active
            alpha = if (active) 1f else 0.4f
        }
    }
}
