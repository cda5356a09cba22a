/*
 * Hosts one GridView at a time inside a zoomable container, registers it with the inherited engine
 * as a listener, and passes the grid's selection and bounds callbacks on to an outside
 * GridListener. The grid receives its viewport size after a layout has completed and again on
 * every size change, and the top inset is remembered so each new grid starts with it. Pan and zoom
 * are written to a Bundle on save and handed to RestoreZoomRunnable on restore, which applies them
 * just before the next draw.
 */
package org.tordanor.tordanor.ui.grid.view

import gridconfig.GridStickersConfig
import grid.GridItem
import grid.GridListener
import grid.GridView
import zoom.ZoomableViewGroup
import android.content.Context
import android.graphics.RectF
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.OneShotPreDrawListener

class GridViewGroup @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ZoomableViewGroup(context, attrs, defStyleAttr), GridListener {

    private var gridView: GridView? = null
    private var listener: GridListener? = null

    /**
     * Kept here so that a grid created later by setGridItems receives the same inset.
     */
    private var topInset: Int = 0

    fun setListener(listener: GridListener) {
        this.listener = listener
    }

    /**
     * Stores the inset for future grids and applies it to the current grid if one exists.
     */
    fun setTopInset(insetPx: Int) {
        topInset = insetPx
        gridView?.setTopInset(insetPx)
    }

    fun selectSticker(stickerId: String) {
        gridView?.selectSticker(stickerId)
    }

    /**
     * Forwards to the outside listener; the event is dropped when setListener was never called.
     */
    override fun onItemSelected(gridData: GridItem) {
        listener?.onItemSelected(gridData)
    }

    override fun onItemBoundsChanged(gridData: GridItem, rect: RectF) {
        listener?.onItemBoundsChanged(gridData, rect)
    }

    fun setGridItems(
        items: List<GridItem>,
        textColor: Int,
        config: GridStickersConfig
    ) {
        // A grid shown again replaces the earlier one, which stops following the engine.
        gridView?.let {
            engine.removeListener(it)
            removeView(it)
        }
        // This group is set as the grid listener, so the grid's callbacks reach the outside
        // listener through onItemSelected and onItemBoundsChanged.
        gridView = GridView(context, items, textColor, config).apply {
            setGridListener(this@GridViewGroup)
            engine.addListener(this)
            engine.setAnimationDuration(1000L)
            setTopInset(topInset)
        }

        // Width and height are current only after a layout with none pending, so the size is set
        // now; otherwise it waits for the next layout change.
        if (isLaidOut && !isLayoutRequested) {
            gridView?.setViewportSize(width, height)
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // The listener removes itself, so it fires once and later size changes reach
                    // the grid through onSizeChanged.
                    v.removeOnLayoutChangeListener(this)
                    // gridView is read when the callback fires, so if setGridItems ran again in
                    // the meantime, the newest grid gets the size.
                    gridView?.setViewportSize(width, height)
                }
            })
        }

        addView(gridView)
    }

    /**
     * Only a Bundle is treated as this group's own state; any other value goes straight to super.
     * Missing pan or zoom keys read as 0.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            val superState = state.getParcelable<Parcelable>("superState")
            super.onRestoreInstanceState(superState)

            val panX = state.getFloat("panX")
            val panY = state.getFloat("panY")
            val zoom = state.getFloat("zoom")

            // Apply the saved pan and zoom right before the next draw.
            OneShotPreDrawListener.add(this, RestoreZoomRunnable(this, this, zoom, panX, panY))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * The keys here must match those read in onRestoreInstanceState, and the superState is nested
     * so super can restore its own part.
     */
    override fun onSaveInstanceState(): Parcelable? {
        return bundleOf(
            "superState" to super.onSaveInstanceState(),
            "panX" to engine.getPanX(),
            "panY" to engine.getPanY(),
            "zoom" to engine.getZoom(),
        )
    }

    /**
     * Keeps the grid's viewport equal to this view's size after every resize.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        gridView?.setViewportSize(w, h)
    }

    companion object {
    }
}
