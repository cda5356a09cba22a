/*
 * Extends PhotoView with two-finger rotation. Every touch event goes first to a rotation detector
 * and an interaction detector, then to PhotoView's own dispatch. Each rotation callback passes the
 * shared transformMatrix to attacher.P, rotates and translates it about the gesture focus, and
 * hands it to attacher.T. Interaction changes are forwarded to an optional outside listener. Both
 * detectors are created in onFinishInflate, so touch handling needs inflation first.
 */
package org.tordanor.tordanor.ui.facegrab.polygon.util

import com.github.chrisbanes.photoview.PhotoView
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import gesture.InteractionDetector
import gesture.InteractionListener

class RotatablePhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PhotoView(context, attrs, defStyleAttr), InteractionListener {

    private lateinit var rotationDetector: RotationGestureDetector
    private lateinit var interactionDetector: InteractionDetector

    private val transformMatrix: Matrix = Matrix()

    var interactionListener: InteractionListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        rotationDetector = RotationGestureDetector(context, object : RotationGestureDetector.OnRotationGestureListener {
            override fun onRotation(gesture: RotationGestureDetector) {
                val angle = gesture.angle
                val fX = gesture.focusX
                val fY = gesture.focusY

                // The matrix is passed to P before any of this callback's changes are applied to
                // it.
                attacher.P(transformMatrix)

                // Rotate the matrix around the gesture focus point (fX, fY).

                transformMatrix.postTranslate(-fX, -fY)
                // The angle is rotated about the focus. With focus (100, 50) and 90 degrees, the
                // point (200, 50) becomes (100, 0), then (0, 100), then (100, 150).
                transformMatrix.postRotate(angle % 360)

                transformMatrix.postTranslate(fX, fY)

                // Now apply the gesture's translation
                transformMatrix.postTranslate(gesture.deltaX, gesture.deltaY)

                attacher.T(transformMatrix)
            }
        })

        // This view is passed as the detector's listener alongside the attacher.
        interactionDetector = InteractionDetector(attacher, this)
    }

    override fun onInteractingChanged(interacting: Boolean) {
        // With no listener set, the change is dropped.
        interactionListener?.onInteractingChanged(interacting)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The detectors see every event, even ones PhotoView later consumes. Their return values
        // are ignored, and only super decides the result.
        rotationDetector.onTouchEvent(event)
        interactionDetector.onTouchEvent(event)

        return super.dispatchTouchEvent(event)
    }
}
