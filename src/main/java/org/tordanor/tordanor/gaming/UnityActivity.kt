/*
 * Activity base that leaves the game when a GameExit message arrives through the GameManager
 * shared flow. onCreate sets up a main-thread scope and starts a collector that stays subscribed
 * while the activity lives. onDestroy cancels that scope, which ends collection. Subclasses can
 * override handleGameExit.
 */
package org.tordanor.tordanor.gaming

import android.os.Bundle
import com.unity3d.player.UnityPlayerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

open class UnityActivity : UnityPlayerActivity() {
    protected lateinit var lifecycleScope: CoroutineScope

    private class GameExitCollector(private val activity: UnityActivity) :
        FlowCollector<GameMessage> {
        override suspend fun emit(value: GameMessage) {
            handleMessage(value)
        }


        private suspend fun handleMessage(message: GameMessage) {
            when (message.command) {
                "GameExit" -> activity.handleGameExit()
            }
        }
    }

    /**
     * A GameExit that arrives after the activity has begun finishing is ignored.
     */
    protected open fun handleGameExit() {
        // proceed only if activity is still active
        if (!isFinishing) {
            Logger.d("GameExit received")
            onBackPressed()
        }
    }

    private fun observeExit() {
        lifecycleScope.launch {
            GameManager.instance.messageObserver.collect(GameExitCollector(this@UnityActivity))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // With the main dispatcher, handleGameExit and its onBackPressed call run on the UI
        // thread, whichever thread emitted the message.
        lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        super.onCreate(savedInstanceState)
        observeExit()
    }

    override fun onDestroy() {
        lifecycleScope.cancel()
        super.onDestroy()
    }

    companion object
}
