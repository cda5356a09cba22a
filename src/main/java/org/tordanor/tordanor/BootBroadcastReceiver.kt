/*
 * Each time a broadcast arrives, this receiver injects the set of BootListener instances. Only
 * when the action is BOOT_COMPLETED does it log and call onBoot on each listener, in set iteration
 * order.
 */
package org.tordanor.tordanor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import boot.BootListener
import logging.Logger
import injection.Injector
import di.AppComponent
import javax.inject.Inject

class BootBroadcastReceiver : BroadcastReceiver() {

  @Inject
  lateinit var bootListeners: Set<@JvmSuppressWildcards BootListener>

  override fun onReceive(context: Context, intent: Intent) {
    // Injection must run before bootListeners is read, because the lateinit field throws if it is
    // read while still unset.
    Injector.component<AppComponent>(context).receiverComponent().inject(this)
    if ("android.intent.action.BOOT_COMPLETED" == intent.action) {
      Logger.log("Boot Received")
      bootListeners.forEach {
        Logger.log("Sending Boot Completed to $it")
        it.onBoot();
      }
    }
  }
}
