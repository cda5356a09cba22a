/*
 * Runs every injected BootListener once the system reports that boot has completed. Any other
 * intent action is ignored after injection has run.
 */
package org.tordanor.tordanor.utility.boot

import boot.BootListener
import di.ComponentHolder
import android.content.Context
import android.content.Intent
import javax.inject.Inject
import receiver.BaseBroadcastReceiver
import utils.AppUtils
import timber.log.Timber

/**
 * BroadcastReceiver that is called when the Android OS boots.
 */
class BootBroadcastReceiver: BaseBroadcastReceiver() {

    @Inject
    lateinit var bootListeners: Set<@JvmSuppressWildcards BootListener>

    /**
     * Injection must come first, since bootListeners is lateinit and reading it earlier would
     * throw. Listeners are called in the set's iteration order.
     */
    override fun onIntentReceived(context: Context, intent: Intent) {
        (AppUtils.application(context) as ComponentHolder).component().injectBootBroadcastReceiver(this)

        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            Timber.d("Boot Received")

            for (bootListener in bootListeners) {
                Timber.d("Sending Boot Completed to $bootListener")
                bootListener.onBoot()
            }
        }
    }

}
