package org.tordanor.tordanor.gaming

import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.squareup.moshi.Moshi
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import logging.Logger

@Keep
class GameManager {
    private val adapter = Moshi.Builder().build().adapter(GameMessage::class.java)
    /**
     * SupervisorJob stops one failed emit from cancelling later ones.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    interface Listener {
        fun onMessage(message: GameMessage)
    }

    private val listeners = mutableSetOf<Listener>()

    private val handler = Handler(Looper.getMainLooper())

    private fun notifyListeners(message: GameMessage) {
        // The flow has no replay or buffer, so emit suspends until every current collector has
        // taken the message. Launching it keeps the caller from blocking; starting it undispatched
        // hands each message to the flow in the order it arrived. With no collectors the message
        // is dropped.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            _messageObserver.emit(message)
        }

        // Listeners are notified on Main
        handler.post {
            listeners.forEach {
                it.onMessage(message)
            }
        }
    }

    private val _messageObserver = MutableSharedFlow<GameMessage>()
    val messageObserver: SharedFlow<GameMessage> = _messageObserver

    @Suppress("UNUSED")
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * Parses a JSON message and dispatches it to observers and listeners.
     */
    @Suppress("UNUSED")
    fun messageToNative(message: String) {
        Logger.d("Message received: $message")
        try {
            // A JSON literal null parses to null. Throwing here sends it through the same logging
            // path as malformed input.
            notifyListeners(adapter.fromJson(message) ?: throw NullPointerException("null message"))
        } catch (e: Throwable) {
            Logger.f("Cannot process message")
            Logger.e(e, "Cannot process message $message")
        }
    }

    @Suppress("UNUSED")
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun sendMessage(message: GameMessage) {
        // The target is the Unity object "GameManager" and its method "ReceiveMessage".
        UnityPlayer.UnitySendMessage("GameManager", "ReceiveMessage", adapter.toJson(message))
    }

    @Keep
    companion object {
        val instance = GameManager()
    }
}
