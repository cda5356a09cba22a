/*
 * Gives a colored button a timed attention sequence: it pulses the button's scale, then repeats
 * the pulse, then shows a pointing-hand fragment aimed at it, and finally dismisses that fragment
 * and reports completion. startPointing queues the later steps on one Handler, and stopPointing or
 * a new startPointing clears that queue, so at most one schedule's steps are pending at a time.
 * Scale pulses share one animator slot, and each new pulse cancels the previous one after
 * detaching its listeners, so a replaced pulse never fires its completion callback. The fragment
 * in use is held in one field, so each show or dismiss replaces or clears it.
 */
package org.tordanor.tordanor.commonui.views.pointingHand

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.fragment.app.FragmentManager
import org.tordanor.tordanor.commonui.views.ColorButton

class HandPointingButton(context: Context, attributeSet: AttributeSet) : ColorButton(context, attributeSet) {

    private var pointingFragment: PointingHandFragment? = null
    private var animator: Animator? = null
    /**
     * True from startPointing until the scheduled dismissal or stopPointing; while it is set, a
     * startPointing call with restartIfAutoAnimationsActive false is ignored.
     */
    private var autoAnimating = false

    /**
     * Carries the delayed steps queued by startPointing; stopPointing and startPointing both clear
     * all of its pending messages.
     */
    private val handler = Handler()

    companion object

    /**
     * Single scale pulse, [onComplete] is invoked when it ends.
     */
    fun playScaleOnce(delay: Long = 0, onComplete: (() -> Unit)? = null) {
        // Forces the button visible so the pulse can be seen even if the button was hidden.
        visibility = View.VISIBLE

        cancelAnimator()

        // Each axis goes 1 → 1.25 → 1, so the pulse grows by a quarter and ends at normal size;
        // with duration 1000 the peak lands at about 500 ms.
        val scaleXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.25f, 1f)
        val scaleYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.25f, 1f)

        animator = ObjectAnimator.ofPropertyValuesHolder(this, scaleXHolder, scaleYHolder).apply {
            addListener(ScaleOnceEndListener(onComplete))

            interpolator = AccelerateDecelerateInterpolator()

            startDelay = delay
            duration = 1000

            start()
        }
    }

    /**
     * Start repeated scaling, [onComplete] is invoked when the last repeat ends.
     */
    fun playScaleRepeating(delay: Long = 0,
                           repeatCount: Int = 3,
                           onComplete: (() -> Unit)? = null) {
        // Unlike playScaleOnce, this does not change visibility.
        cancelAnimator()

        val scaleXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.25f, 1f)
        val scaleYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.25f, 1f)

        animator = ObjectAnimator.ofPropertyValuesHolder(this, scaleXHolder, scaleYHolder).apply {
            addListener(ScaleRepeatEndListener(onComplete))

            interpolator = AccelerateDecelerateInterpolator()

            startDelay = delay
            duration = 2000
            // repeatCount counts extra runs after the first, so the default 3 gives four 2000 ms
            // pulses, 8000 ms in all before onComplete.
            this.repeatCount = repeatCount

            start()
        }
    }

    fun stopPointing() {
        pointingFragment?.dismiss()
        pointingFragment = null

        cancelAnimator()
        // Dropping the pending steps means the scheduled dismissal never runs, so the onComplete
        // given to startPointing is not called after a stop.
        handler.removeCallbacksAndMessages(null)

        autoAnimating = false
    }

    /**
     * Automatically animates playing scale, then shows the pointing hand and finally dismisses it
     *
     * @param containerResId container id for pointing fragment
     * @param fragmentManager fragment manager used to show the pointing fragment
     * @param handAngle pointing angle
     * @param onComplete invoked after the pointing fragment is dismissed
     */
    fun startPointing(
            containerResId: Int,
            fragmentManager: FragmentManager,
            handAngle: Int = PointingHandFragment.defaultHandAngle(),
            restartIfAutoAnimationsActive: Boolean = true,
            scaleDelay: Long = 6000,
            scaleRepeatCount: Int = 3,
            handDelay: Long = 15000,
            autoClickDelay: Long = 25000,
            onComplete: (() -> Unit)? = null
    ) {
        if (autoAnimating && !restartIfAutoAnimationsActive) {
            return
        }

        autoAnimating = true

        // Clearing the queue before rescheduling keeps a restart from running the old schedule's
        // steps alongside the new ones.
        handler.removeCallbacksAndMessages(null)

        // With the defaults: a pulse at 0 ms, four repeating pulses from 6000 to 14000 ms, the
        // hand at 15000 ms, and dismissal and onComplete at 25000 ms. Each delay is measured from
        // this call, not from the previous step.
        playScaleOnce()
        handler.postDelayed({ playScaleRepeating(repeatCount = scaleRepeatCount) }, scaleDelay)
        handler.postDelayed({ showPointingFragment(containerResId, fragmentManager, handAngle) }, handDelay)
        handler.postDelayed({ dismissFragment(onComplete) }, autoClickDelay)
    }

    /**
     * Show pointing hand fragment
     *
     * @param containerResId container app fragment ID
     * @param fragmentManager support fragment manager
     * @param angle pointing angle
     */
    fun showPointingFragment(containerResId: Int,
                                    fragmentManager: FragmentManager,
                                    angle: Int = PointingHandFragment.defaultAngle()) {
        visibility = View.VISIBLE

        // Only one hand fragment is tracked, so an earlier one is dismissed before it is replaced.
        pointingFragment?.dismiss()

        val bundle = Bundle()
        // The fragment receives this button's view id and the angle through its arguments.
        bundle.putInt(PointingHandFragment.idKey(), id)
        bundle.putInt(PointingHandFragment.angleKey(), angle)

        val fragment = PointingHandFragment()
        fragment.arguments = bundle
        fragment.show(containerResId, fragmentManager, "pointingHand")

        pointingFragment = fragment
    }

    /**
     * Calls its callback only from onAnimationEnd; because cancelAnimator strips listeners before
     * cancelling, a cancelled pulse does not reach it.
     */
    class ScaleOnceEndListener(private val onClick: (() -> Unit)?) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {

        }

        override fun onAnimationEnd(animation: Animator?) {
            onClick?.invoke()
        }

        override fun onAnimationCancel(animation: Animator?) {

        }

        override fun onAnimationStart(animation: Animator?) {
        }
    }

    /**
     * Behaves like ScaleOnceEndListener; for a repeating animator, onAnimationEnd fires once after
     * the last repeat, not once per cycle.
     */
    class ScaleRepeatEndListener(private val onClick: (() -> Unit)?) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {

        }

        override fun onAnimationEnd(animation: Animator?) {
            onClick?.invoke()
        }

        override fun onAnimationCancel(animation: Animator?) {

        }

        override fun onAnimationStart(animation: Animator?) {
        }
    }

    private fun cancelAnimator() {
        // Listeners are removed before cancel because cancel also delivers onAnimationEnd, which
        // would otherwise run the replaced pulse's completion callback.
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
    }

    private fun dismissFragment(onClick: (() -> Unit)?) {
        pointingFragment?.dismiss()
        pointingFragment = null
        // The schedule is over, so a later startPointing starts a new one.
        autoAnimating = false

        onClick?.invoke()
    }
}
