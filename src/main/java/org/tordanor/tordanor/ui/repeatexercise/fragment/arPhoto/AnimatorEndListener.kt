/*
 * Adapts an optional callback to Animator.AnimatorListener, running it from onAnimationEnd only;
 * the start, cancel and repeat callbacks do nothing.
 */
package org.tordanor.tordanor.ui.repeatexercise.fragment.arPhoto

import android.animation.Animator

class AnimatorEndListener(
    private val action: (() -> Unit)?
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) { }

    override fun onAnimationEnd(animation: Animator) {
        action?.invoke()
    }

    override fun onAnimationCancel(animation: Animator) { }

    override fun onAnimationRepeat(animation: Animator) { }

}
