/*
 * Supplies landscape and reverse landscape as the orientations this OrientationFragment subclass
 * returns from getOrientations.
 */
package org.tordanor.tordanor.ui.rotation

import res.Orientations

class ToLandscapeFragment : OrientationFragment() {

    private val orientations = intArrayOf(
        Orientations.LANDSCAPE,
        Orientations.REVERSE_LANDSCAPE
    )

    override fun getOrientations(): IntArray {
        return orientations
    }
}
