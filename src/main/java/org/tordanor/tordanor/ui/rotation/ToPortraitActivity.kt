/*
 * Supplies portrait and reverse portrait as the orientations this OrientationActivity subclass
 * returns from getOrientations.
 */
package org.tordanor.tordanor.ui.rotation

import res.Orientations

class ToPortraitActivity : OrientationActivity() {

    private val orientations = intArrayOf(
        Orientations.PORTRAIT,
        Orientations.REVERSE_PORTRAIT
    )

    override fun getOrientations(): IntArray {
        return orientations
    }
}
