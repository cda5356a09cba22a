/*
 * Runnable that moves a GridViewGroup's engine to a stored zoom and pan, scheduled before a draw.
 */
package org.tordanor.tordanor.ui.grid.view

import android.view.View

class RestoreZoomRunnable(
    private val view: View,
    private val group: GridViewGroup,
    private val zoom: Float,
    private val panX: Float,
    private val panY: Float
) : Runnable {
    override fun run() {
        group.engine.moveTo(zoom, panX, panY, false)
    }
}
