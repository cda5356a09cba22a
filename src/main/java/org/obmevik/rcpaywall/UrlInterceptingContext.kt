package org.obmevik.rcpaywall

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

/**
 * A [ContextWrapper] that intercepts outgoing intents carrying a URI before they are started.
 *
 * When an [Intent] passed to [startActivity] carries a URI that [RcPaywallCore.shouldIntercept]
 * accepts, this wrapper consults [onHttpUrl]. If it returns true, the URL has been handled and
 * the intent is swallowed. Otherwise the intent is started as usual.
 */
class UrlInterceptingContext(
    base: Context,
    private val onHttpUrl: (url: String) -> Boolean,
) : ContextWrapper(base) {

    override fun startActivity(intent: Intent) {
        if (consumed(intent)) {
            return
        }
        super.startActivity(intent)
    }

    /**
     * Both overloads check consumed, since callers may use either; otherwise URIs could reach the
     * base context unchecked.
     */
    override fun startActivity(intent: Intent, options: Bundle?) {
        if (consumed(intent)) {
            return
        }
        super.startActivity(intent, options)
    }

    /** True when the intent's URI should be intercepted AND [onHttpUrl] handled it. */
    private fun consumed(intent: Intent): Boolean {
        // An intent without a URI is never intercepted and starts normally.
        val data: Uri = intent.data ?: return false
        if (!RcPaywallCore.shouldIntercept(intent.action, data.scheme)) return false
        Log.i("RcPaywall", "intercepted ACTION_VIEW for $data")
        // A false return lets the base context still launch the intent.
        return onHttpUrl(data.toString())
    }
}
