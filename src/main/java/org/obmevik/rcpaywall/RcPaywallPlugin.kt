package org.obmevik.rcpaywall

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.FragmentActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.ui.revenuecatui.PaywallListener
import com.revenuecat.purchases.ui.revenuecatui.utils.Resumable
import java.util.UUID
import org.json.JSONArray

/**
 * Android Capacitor plugin that presents a RevenueCat paywall as a native Compose
 * view overlay. URLs opened from the paywall are sent back to TS as `onURLClick`
 * events.
 *
 * All pure logic lives in [RcPaywallCore].
 */
@CapacitorPlugin(name = "RcPaywall")
class RcPaywallPlugin : Plugin() {

    companion object {
        /** Logcat tag for all native-layer diagnostics emitted by this plugin. */
        private const val TAG = "RcPaywall"
    }

    /**
     * State of the single mounted paywall; all four are null when none is shown.
     */
    private var paywallContainer: ComposeView? = null
    private var backCallback: OnBackPressedCallback? = null
    private var previousOrientation: Int? = null
    private var savedCall: PluginCall? = null

    /**
     * Tracks resumables keyed by requestId so we can un-pause the purchase initiated by
     * the RevenueCat SDK. Filled in [mount] and drained by [resumePurchaseInitiated].
     */
    internal val pendingResumes = RcPaywallCore.PendingResumes<Resumable>()

    /**
     * Saved background of the webview so we can restore it after hiding the paywall.
     */
    private var savedWebViewBackground: Int? = null

    /**
     * Counts the gates brought down by [bringPaywallToFront]; a poll started for an earlier gate
     * sees the count change and stops without swapping.
     */
    private var gateCycle = 0

    override fun load() {
        super.load()
        Log.i(TAG, "plugin loaded")
    }

    @PluginMethod
    fun presentPaywall(call: PluginCall) {
        val offeringIdentifier =
            call.getString("offeringIdentifier") ?: ""
        Log.i(TAG, "presentPaywall called with offeringIdentifier=$offeringIdentifier")

        RcPaywallCore.validateOfferingIdentifier(offeringIdentifier)?.let { rejection ->
            call.reject(rejection.message, rejection.code)
            return
        }

        // Keep the call open after this method returns so tearDown can resolve it with the dismiss
        // result; the validation rejection above happens before this.
        call.setKeepAlive(true)
        val activity = activity ?: run {
            val rejection = RcPaywallCore.noActivity()
            call.reject(rejection.message, rejection.code)
            return
        }

        Purchases.sharedInstance.getOfferingsWith(
            onError = { error ->
                Log.w(TAG, "getOfferings failed: ${error.message}")
                val rejection = RcPaywallCore.offeringsFailed(error.message)
                call.reject(rejection.message, rejection.code)
            },
            onSuccess = { offerings ->
                val allOfferingIds = offerings.all.keys
                val currentId = offerings.current?.identifier
                Log.i(TAG, "offerings loaded: all=$allOfferingIds, current=$currentId")

                val offering = RcPaywallCore.resolveOffering(
                    all = offerings.all,
                    current = offerings.current,
                    requested = offeringIdentifier
                )

                if (offering == null) {
                    // An identifier that resolveOffering cannot match, including the current
                    // offering being absent, rejects here.
                    val rejection = RcPaywallCore.offeringNotFound(offeringIdentifier)
                    call.reject(rejection.message, rejection.code)
                    return@getOfferingsWith
                }

                Log.i(TAG, "mounting paywall for offering=${offering.identifier}")
                activity.runOnUiThread {
                    mount(offering, call, activity)
                }
            }
        )
    }

    /**
     * Tear down any paywall already showing before storing the new call; when already on the UI
     * thread this runs at once, so a previous call is resolved with dismissResult(null) and the
     * new one is not touched.
     */
    private fun mount(offering: Offering, call: PluginCall, act: FragmentActivity) {
        tearDown(result = null)
        savedCall = call

        // Saved before forcing portrait; tearDown puts it back.
        previousOrientation = act.requestedOrientation
        act.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Enabled from the start so back presses are consumed; it only emits onPurchaseCancelled
        // and leaves the paywall mounted until closePaywall or a result tears it down.
        val cb = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                notifyPaywallEvent("onPurchaseCancelled")
            }
        }
        act.onBackPressedDispatcher.addCallback(cb)
        backCallback = cb

        // Wrap the Activity in a context that reports URLs opened from the paywall
        // as onURLClick events instead of launching them.
        val plugin = this
        val interceptingContext = UrlInterceptingContext(act) { urlString ->
            val event = JSObject()
            event.put("url", urlString)
            plugin.notifyListeners("onURLClick", event)
            true
        }

        val container = ComposeView(interceptingContext)
        container.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindow
        )
        container.setContent {
            val listener = object : PaywallListener {
                override fun onPurchasePackageInitiated(
                    rcPackage: Package,
                    resume: Resumable
                ) {
                    // A fresh id pairs this onPurchaseInitiated event with the later
                    // resumePurchaseInitiated call.
                    val requestId = UUID.randomUUID().toString()
                    // Hold the resumable until TS calls resumePurchaseInitiated
                    plugin.pendingResumes.put(requestId, resume)

                    // Raise the host WebView above the paywall while the purchase
                    // is pending.
                    plugin.activity?.let { a -> a.runOnUiThread { plugin.mountGateLayer() } }

                    val data = JSObject()
                    val pkgJson = JSObject()
                    pkgJson.put("identifier", rcPackage.identifier)
                    data.put("package", pkgJson)
                    data.put("requestId", requestId)
                    plugin.notifyListeners("onPurchaseInitiated", data)
                }

                override fun onPurchaseStarted(rcPackage: Package) {
                    val data = JSObject()
                    val pkgJson = JSObject()
                    pkgJson.put("identifier", rcPackage.identifier)
                    data.put("package", pkgJson)
                    plugin.notifyListeners("onPurchaseStarted", data)
                }

                override fun onPurchaseCompleted(
                    customerInfo: CustomerInfo,
                    storeTransaction: StoreTransaction
                ) {
                    val data = JSObject()
                    data.put("customerInfo", customerInfo.asPluginJson())
                    plugin.notifyListeners("onPurchaseCompleted", data)
                    // Notify first so TS gets onPurchaseCompleted before paywallDismissed.
                    plugin.tearDown(RcPaywallCore.RESULT_PURCHASED)
                }

                override fun onPurchaseError(error: PurchasesError) {
                    val data = JSObject()
                    val errJson = JSObject()
                    errJson.put("message", error.message)
                    data.put("error", errJson)
                    plugin.notifyListeners("onPurchaseError", data)
                }

                override fun onPurchaseCancelled() {
                    plugin.notifyListeners("onPurchaseCancelled", JSObject())
                }

                override fun onRestoreStarted() {
                    plugin.notifyListeners("onRestoreStarted", JSObject())
                }

                override fun onRestoreCompleted(customerInfo: CustomerInfo) {
                    val data = JSObject()
                    data.put("customerInfo", customerInfo.asPluginJson())
                    plugin.notifyListeners("onRestoreCompleted", data)
                    // Same order as for a purchase: the restore event, then dismissal.
                    plugin.tearDown(RcPaywallCore.RESULT_RESTORED)
                }

                override fun onRestoreError(error: PurchasesError) {
                    val data = JSObject()
                    val errJson = JSObject()
                    errJson.put("message", error.message)
                    data.put("error", errJson)
                    plugin.notifyListeners("onRestoreError", data)
                }
            }

            // remember keeps one lambda instance across recompositions.
            val onDismiss = remember(plugin) {
                { plugin.notifyListeners("onPurchaseCancelled", JSObject()) }
            }

            RcPaywallHost(offering = offering, listener = listener, onDismissRequest = onDismiss)
        }
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Attach to android.R.id.content so the addView ordering is predictable
        // relative to the other root content children (the host app's WebView).
        val root: ViewGroup = act.findViewById(android.R.id.content)
        // addView appends, so the paywall is the last child and drawn above the WebView.
        root.addView(container)
        paywallContainer = container
        Log.i(TAG, "paywall ComposeView attached to root content (children=${root.childCount})")
    }

    @PluginMethod
    fun closePaywall(call: PluginCall) {
        // Resolves at once; teardown runs later on the UI thread and resolves the presentPaywall
        // call with CANCELLED.
        activity?.runOnUiThread { tearDown(RcPaywallCore.RESULT_CANCELLED) }
        call.resolve()
    }

    /**
     * TS calls this in response to an onPurchaseInitiated event to resume the held
     * purchase with the given shouldProceed flag.
     */
    @PluginMethod
    fun resumePurchaseInitiated(call: PluginCall) {
        val requestId = call.getString("requestId") ?: ""
        RcPaywallCore.validateRequestId(requestId)?.let { rejection ->
            call.reject(rejection.message, rejection.code)
            return
        }
        // shouldProceed defaults to true.
        val shouldProceed = call.getBoolean("shouldProceed") ?: true
        activity?.runOnUiThread {
            // Restore the paywall chrome before resuming the pending purchase.
            bringPaywallToFront()
            // take removes the entry, so each requestId resumes at most once; an unknown or
            // cleared id is a no-op, but the call still resolves.
            pendingResumes.take(requestId)?.invoke(shouldProceed)
            call.resolve()
        }
    }

    /**
     * Raise the host WebView above the paywall and install the gate CSS.
     * If there is no activity, the call is a no-op.
     */
    @PluginMethod
    fun prepareGateOverlay(call: PluginCall) {
        activity?.runOnUiThread {
            mountGateLayer()
            call.resolve()
        }
    }

    /**
     * Bring the paywall Compose tree back above the host WebView and remove the
     * gate CSS.
     */
    @PluginMethod
    fun restorePaywallChrome(call: PluginCall) {
        activity?.runOnUiThread {
            bringPaywallToFront()
            call.resolve()
        }
    }

    /**
     * Open an external URL via a VIEW intent.
     */
    @PluginMethod
    fun openExternalUrl(call: PluginCall) {
        val urlStr = call.getString("url") ?: ""

        RcPaywallCore.validateExternalUrl(urlStr)?.let { rejection ->
            call.reject(rejection.message, rejection.code)
            return
        }

        val act = activity
        if (act == null) {
            call.reject("Activity unavailable", RcPaywallCore.ERROR_OPEN_FAILED)
            return
        }

        try {
            // Uri.parse does not check the URL; a failed startActivity, for example when no app
            // handles it, is caught below.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlStr))
            act.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            val rejection = RcPaywallCore.openFailed(e.message)
            call.reject(rejection.message, rejection.code)
        }
    }

    // ---- Z-order orchestration ----

    /**
     * Raise the host WebView above the paywall:
     * 1. Find the host's WebView, note its original background if not already saved.
     * 2. Inject the gate CSS.
     * 3. Poll the gate detection script, then swap z-order (or swap anyway on timeout).
     */
    internal fun mountGateLayer() {
        val act = activity ?: return
        val root: ViewGroup = act.findViewById(android.R.id.content)
        val webView = findWebView(root) ?: return

        // Save only once per gate cycle; a second mountGateLayer would otherwise capture the
        // TRANSPARENT colour set by swapToWebViewLayer. A non-ColorDrawable background saves
        // WHITE, which is restored later.
        if (savedWebViewBackground == null) {
            savedWebViewBackground =
                (webView.background as? ColorDrawable)?.color ?: android.graphics.Color.WHITE
        }

        injectPaywallGateCss(webView)
        pollForGateThenSwap(webView, attempt = 0, cycle = gateCycle)
    }

    private fun pollForGateThenSwap(webView: WebView, attempt: Int, cycle: Int) {
        if (cycle != gateCycle) return
        if (RcPaywallCore.shouldGiveUpPolling(attempt)) {
            Log.w(TAG, "gate polling timed out — swapping anyway")
            swapToWebViewLayer(webView)
            return
        }
        // evaluateJavascript returns the JSON encoding of the script's value, so a boolean true
        // arrives as the string "true". Each miss retries after 16 ms until shouldGiveUpPolling
        // stops it.
        webView.evaluateJavascript(RcPaywallCore.gateDetectionScript()) { result ->
            if (cycle != gateCycle) return@evaluateJavascript
            if (result == "true") {
                Log.i(
                    TAG,
                    "gate detected after ${RcPaywallCore.pollElapsedMs(attempt)}ms — swapping z-order"
                )
                swapToWebViewLayer(webView)
            } else {
                webView.postDelayed({
                    pollForGateThenSwap(webView, attempt + 1, cycle)
                }, RcPaywallCore.POLL_INTERVAL_MS)
            }
        }
    }

    private fun swapToWebViewLayer(webView: WebView) {
        val act = activity ?: return
        val root: ViewGroup = act.findViewById(android.R.id.content)
        // Raise every direct child except ours above the Compose paywall.
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child !== paywallContainer) {
                // Both are needed: bringToFront changes the child order, and translationZ puts the
                // child above the paywall, which is reset to 0 below.
                child.translationZ = 1000f
                child.bringToFront()
            }
        }
        paywallContainer?.translationZ = 0f
        // Let the paywall show through wherever the page does not paint the gate.
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    /** Return paywall Compose layer to front and hide gate overlay. */
    private fun bringPaywallToFront() {
        val act = activity ?: return
        val root: ViewGroup = act.findViewById(android.R.id.content)
        val webView = findWebView(root)
        gateCycle++

        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child !== paywallContainer) {
                child.translationZ = 0f
            }
        }
        // Mirror of swapToWebViewLayer: other children back to 0, the paywall raised and moved
        // last.
        paywallContainer?.translationZ = 1000f
        paywallContainer?.bringToFront()
        if (webView != null) {
            removePaywallGateCss(webView)
            // Nothing saved means no gate was mounted, so the WebView keeps its own background.
            savedWebViewBackground?.let { webView.setBackgroundColor(it) }
        }
        // Clear it so the next mountGateLayer captures the background afresh.
        savedWebViewBackground = null
        Log.i(TAG, "brought paywall ComposeView back to front, WebView restored")
    }

    // ---- WebView CSS injection + search ----

    private fun injectPaywallGateCss(webView: WebView) {
        webView.evaluateJavascript(RcPaywallCore.injectGateCssScript(), null)
    }

    private fun removePaywallGateCss(webView: WebView) {
        webView.evaluateJavascript(RcPaywallCore.removeGateCssScript(), null)
    }

    /**
     * Depth-first, pre-order search; the first WebView found is used.
     */
    private fun findWebView(root: View): WebView? {
        if (root is WebView) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val found = findWebView(root.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    /** Debug: dump the view tree below [v] to depth 3. */
    private fun logHierarchy(v: View, prefix: String, depth: Int) {
        Log.i(
            TAG,
            "${" ".repeat(depth * 2)}$prefix: ${v.javaClass.simpleName} " +
                "id=${v.id} elevation=${v.elevation} translationZ=${v.translationZ}"
        )
        if (v is ViewGroup && depth < 3) {
            for (i in 0 until v.childCount) {
                logHierarchy(v.getChildAt(i), "child[$i]", depth + 1)
            }
        }
    }

    // ---- Cleanup ----

    internal fun tearDown(result: String?) {
        // With no activity nothing is torn down and savedCall stays pending.
        val act = activity ?: return
        // Activity.runOnUiThread runs immediately on the UI thread, so mount sees this teardown
        // finished before it continues.
        act.runOnUiThread {
            // Restore WebView visibility *before* removing ComposeView
            bringPaywallToFront()

            paywallContainer?.let { toRemove ->
                (toRemove.parent as? ViewGroup)?.removeView(toRemove)
                toRemove.disposeComposition()
            }
            paywallContainer = null
            backCallback?.remove()
            backCallback = null

            previousOrientation?.let { act.requestedOrientation = it }
            previousOrientation = null

            // Held resumables are dropped without being invoked, so a later
            // resumePurchaseInitiated for them finds nothing.
            pendingResumes.clear()

            // The stored call is resolved at most once; paywallDismissed follows the resolve.
            savedCall?.let { call ->
                val data = JSObject()
                data.put("result", RcPaywallCore.dismissResult(result))
                call.resolve(data)
                notifyListeners("paywallDismissed", JSObject())
            }
            savedCall = null
        }
    }

    private fun notifyPaywallEvent(event: String) {
        notifyListeners(event, JSObject())
    }
}

/**
 * Only these three fields reach TS; the ID sets are copied to lists for JSONArray.
 */
private fun CustomerInfo.asPluginJson(): JSObject {
    val json = JSObject()
    json.put("originalAppUserId", originalAppUserId)
    json.put(
        "activeSubscriptions",
        JSONArray(activeSubscriptions.toList())
    )
    json.put(
        "allPurchasedProductIdentifiers",
        JSONArray(allPurchasedProductIds.toList())
    )
    return json
}
