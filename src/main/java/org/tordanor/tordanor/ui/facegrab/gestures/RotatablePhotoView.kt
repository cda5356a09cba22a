/*
 * Adds two-finger rotation to PhotoView's own zoom and pan, and keeps the resulting display matrix
 * across state saves. Each touch first reaches a RotationDetector and an InteractionDetector, and
 * only then goes to PhotoView. The rotation callback turns PhotoView's supplementary matrix, and
 * interaction state is forwarded to an optional listener. Both detectors are created in
 * onFinishInflate, so no touch may arrive before inflation finishes.
 */
package org.tordanor.tordanor.ui.facegrab.gestures

import com.github.chrisbanes.photoview.PhotoView
import interaction.InteractionDetector
import interaction.InteractionListener
import android.content.Context
import android.graphics.Matrix
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.OneShotPreDrawListener

class RotatablePhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PhotoView(context, attrs, defStyleAttr), InteractionListener {

    private lateinit var rotationDetector: RotationDetector
    private lateinit var interactionDetector: InteractionDetector

    /**
     * Scratch matrix shared by the rotation callback and RestoreMatrixRunnable, and each of them
     * overwrites its contents before use.
     */
    private val matrix = Matrix()

    private var listener: InteractionListener? = null

    override fun setInteracting(interacting: Boolean) {
        listener?.setInteracting(interacting)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        rotationDetector.onTouchEvent(event)
        interactionDetector.onTouchEvent(event)

        return super.dispatchTouchEvent(event)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        rotationDetector = RotationDetector(context, object : RotationDetector.Listener {
            override fun onRotation(detector: RotationDetector) {
                val rotation = detector.rotation()
                val focusX = detector.focusX()
                val focusY = detector.focusY()

                // Starts from the current supplementary matrix. It moves the focus to the origin,
                // rotates, moves back, then adds the finger movement, so the image turns about the
                // gesture's focus. The modulo keeps the angle between -360 and 360, so 370 becomes
                // 10.
                getSuppMatrix(matrix)
                matrix.postTranslate(-focusX, -focusY)
                matrix.postRotate(rotation % 360)
                matrix.postTranslate(focusX, focusY)
                matrix.postTranslate(detector.dx(), detector.dy())

                setSuppMatrix(matrix)
            }
        })

        interactionDetector = InteractionDetector(attacher, this)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            // Unwraps the Bundle written by onSaveInstanceState, while any other state goes
            // straight to PhotoView.
            super.onRestoreInstanceState(state.getParcelable(SUPER_STATE))

            val values = state.getFloatArray(SUPP_MATRIX)

            // the saved matrix is applied right before the next draw
            OneShotPreDrawListener.add(this, RestoreMatrixRunnable(this, this, values))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val state = super.onSaveInstanceState()

        val matrix = Matrix()
        getSuppMatrix(matrix)
        // A 3x3 Matrix has nine values, which getValues writes in row-major order.
        val values = FloatArray(9)
        matrix.getValues(values)

        return bundleOf(SUPER_STATE to state, SUPP_MATRIX to values)
    }

    private class RestoreMatrixRunnable(
        private val view: View,
        private val target: RotatablePhotoView,
        private val values: FloatArray?
    ): Runnable {
        override fun run() {
            // Loads the saved values into the shared matrix field, then hands it to PhotoView.
            // OneShotPreDrawListener removes itself after this single run.
            target.matrix.setValues(values)
            target.setSuppMatrix(target.matrix)
        }
    }

    companion object {
        private const val SUPER_STATE = "superState"
        private const val SUPP_MATRIX = "suppMatrix"
    }

}
