/*
 * Extends the Unity player so it runs with injected send and receive processors and counts pause
 * and resume calls. At construction it starts two coroutines on the same GameManager message
 * stream: one completes the engine-ready signal on the first message, and the other passes every
 * message to the receive processor. Activity callbacks reach the engine through dispatchEvent, and
 * focus changes are forwarded only when they differ. destroy cancels the coroutine scope before
 * the player itself is torn down.
 */
package org.tordanor.tordanor.ui.unity

import logging.Logger
import injection.Injector
import Zc.y0_2
import redeem.RedeemSource
import android.app.Activity
import android.content.ComponentCallbacks2
import android.view.MotionEvent
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import org.tordanor.tordanor.gaming.GameManager
import org.tordanor.tordanor.ui.unity.processor.receive.ReceiveProcessor
import org.tordanor.tordanor.ui.unity.processor.send.SendProcessor
import di.AppComponent
import unityevents.UnityEvent

class UnityEventPlayer(activity: Activity) : UnityPlayer(activity), RedeemSource {
    override val sendProcessor: SendProcessor

    override val receiveProcessor: ReceiveProcessor

    private var touchBlocker: y0_2? = null

    /**
     * Flag indicating if this UnityPlayer has current focus.
     */
    private var hasWindowFocus = false

    /**
     * Number of resume calls not yet matched by a pause; the engine runs while this is above zero,
     * and the count never goes below zero.
     */
    private var pauseCount = 0

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.c())

    /**
     * Completed with true by the first message received; awaitEngineReady suspends until then.
     */
    private val engineReadyDeferred = CompletableDeferred<Boolean>()

    @ExperimentalCoroutinesApi
    private val engineReady: Boolean
        get() = try {
            // getCompleted throws while the deferred is still pending, and the catch turns that
            // into false.
            engineReadyDeferred.getCompleted()
        } catch (e: Throwable) {
            false
        }

    override val isResumed: Boolean get() = pauseCount > 0

    override suspend fun awaitEngineReady() {
        engineReadyDeferred.await()
    }

    init {
        // The processors are assigned before the observers start, since the message collector
        // calls receiveProcessor.
        sendProcessor = (Injector.get(activity) as AppComponent).component().sendProcessor()
        receiveProcessor = (Injector.get(activity) as AppComponent).component().receiveProcessor()

        observeEngineReady()
        observeMessages()
    }

    private fun observeEngineReady() {
        // Only the first message completes the deferred; take(1) then ends this collector, while
        // the one in observeMessages keeps running.
        scope.launch {
            GameManager.instance.messageObserver
                .onEach { Logger.log("Received ${it.command}, Engine ready") }
                .take(1)
                .collect {
                    engineReadyDeferred.complete(true)
                }
        }
    }

    private fun observeMessages() {
        scope.launch {
            GameManager.instance.messageObserver.collect {
                receiveProcessor.process(it)
            }
        }
    }

    fun dispatchEvent(event: UnityEvent) {
        when (event) {
            is UnityEvent.LowMemory -> {
                if (event.level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                    // Only pass on critical memory warnings.
                    lowMemory()
                }
            }

            is UnityEvent.ConfigurationChanged -> {
                configurationChanged(event.newConfig)
            }

            is UnityEvent.WindowFocusChanged -> {
                windowFocusChanged(event.focus)
            }
        }
    }

    override fun isFinishing(): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (touchBlocker != null) {
            false
        } else super.onTouchEvent(event)
    }

    override fun pause() {
        // Unmatched pause calls are ignored, so the count stays at zero or above.
        if (!isResumed) return
        pauseCount--

        Logger.log("pause called. Count: $pauseCount")

        // For example, after two resume calls the count is 2; the first pause drops it to 1 and
        // returns, and the second reaches 0 and pauses the engine.
        if (pauseCount > 0) return
        super.pause()
        Logger.log("paused")
    }

    override fun resume() {
        pauseCount++

        Logger.log("resume called. Count: $pauseCount")

        // Only the resume that takes the count from 0 to 1 resumes the engine; nested calls only
        // add to the count.
        if (pauseCount > 1) return
        super.resume()
        Logger.log("resumed")
    }

    override fun destroy() {
        // Stops the message collectors, which would otherwise keep this player and its activity.
        scope.cancel()
        super.destroy()
    }

    override fun windowFocusChanged(hasFocus: Boolean) {
        // Repeated reports of the same focus state are not forwarded to the engine.
        if (hasWindowFocus == hasFocus) return
        super.windowFocusChanged(hasFocus)
        hasWindowFocus = hasFocus
    }
}
