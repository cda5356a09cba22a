/*
 * An image button that can be switched between an active and an inactive look, either by an
 * animation or directly through its alpha. It also passes every click to an optional listener, but
 * only runs the normal click handling while active.
 */
package org.tordanor.tordanor.commonui.ui.idle

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import sf.Idling
import sf.IdlingAnimations
import sf.PhotoView

/**
 * Simple [AppCompatImageButton] which in addition reacts to [Idling] actions.
 * */
class IdlingImageButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : AppCompatImageButton(context, attrs, defStyleAttr), Idling {

    override var listener: PhotoView? = null

    var isActive = true
        private set

    override fun setActivated(active: Boolean, animate: Boolean) {
        if (animate) {
            isActive = active
            IdlingAnimations.animate(this, active)
        } else {
            isActive = active
            // Without animation, the inactive state is shown at 40% opacity (alpha 0.4) and the
            // active state at full opacity.
            alpha = if (active) 1f else 0.4f
        }
    }

    override fun performClick(): Boolean {
        // The flag is read before the listener is notified, so a listener that changes activation
        // inside onClick does not change how this click is handled.
        val active = isActive
        listener?.onClick()
        // When inactive, the click is reported as unhandled and the base click handling is
        // skipped.
        return if (active) super.performClick() else false
    }
}
