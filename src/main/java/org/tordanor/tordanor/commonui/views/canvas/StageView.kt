/*
 * Hosts a Stage inside a zoomable PhotoView and drives its frame loop. The first time the view has
 * a non-zero size, updateStageSize sizes the stage, calls setup and fires the onStageInitialized
 * hook once. start marks the view as running, sizes the stage and begins a 15 ms invalidate timer.
 * onDraw then updates the stage with elapsedRealtime and draws it, but only while running.
 * Detaching calls release, which stops the loop and clears the stage.
 */
package org.tordanor.tordanor.commonui.views.canvas

import photoview.PhotoView
import scene.Stage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent

import java.util.Timer

import kotlin.concurrent.fixedRateTimer

open class StageView(
    context: Context,
    attributeSet: AttributeSet
) : PhotoView(context, attributeSet) {

    private var running = false

    private var updateTimer: Timer? = null

    /**
     * initialized is not reset here, so a replacement stage is sized but does not get setup or the
     * hook.
     */
    var stage: Stage = Stage(context)
        set(value) {
            field = value

            updateStageSize()
        }

    private var initialized: Boolean = false

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    private fun stopTimer() {
        updateTimer?.let {
            it.cancel()
            it.purge()
            updateTimer = null
        }
    }

    private fun updateStageSize() {
        if (measuredWidth == 0 || measuredHeight == 0) return

        // If the size arrives before start, the stage stays paused until start runs.
        stage.setPaused(!running)
        stage.setWidth(measuredWidth)
        stage.setHeight(measuredHeight)
        if (!initialized) {
            stage.setup()
            onStageInitialized()
            initialized = true
        }
    }

    protected open fun onStageInitialized() {}

    open fun release() {
        stop()
        stage.clear()
    }

    fun stop() {
        if (!running) return

        stopTimer()
        a()
        running = false

        stage.setPaused(true)
    }

    fun start() {
        if (running) return

        // This is set before updateStageSize so that the stage is unpaused when it is sized.
        running = true

        stopTimer()

        updateStageSize()

        stage.start()

        updateTimer = fixedRateTimer("updateTimer", false, 0L, 15L) {
            postInvalidate()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        release()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!running) return

        stage.update(SystemClock.elapsedRealtime())
        stage.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        updateStageSize()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false leaves the event unconsumed unless the stage reports state 0 and is
        // interactive.
        if (stage.getState() != 0 || !stage.isInteractive()) {
            return false
        }

        if (event != null) {
            stage.handleTouch(event)
        }

        // The event is consumed even when it is null.
        return true
    }
}
