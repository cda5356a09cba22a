package org.obmevik.rcpaywall

import java.util.LinkedHashMap

/**
 * Pure, framework-free decision logic for the RcPaywall plugin.
 *
 * Everything here is stateless and takes only plain Kotlin types, with no Android
 * framework, Purchases SDK, or Activity dependency.
 */
object RcPaywallCore {

    // Value of `Intent.ACTION_VIEW`, kept as a plain string so this file has no `android.*` dependency.
    internal const val ACTION_VIEW: String = "android.intent.action.VIEW"

    // MARK: - Constants

    /** Poll cadence / cap for the JS paywall-gate detector. */
    internal const val POLL_INTERVAL_MS: Long = 16L
    /**
     * With the 16 ms interval, 40 attempts cap the wait at 640 ms.
     */
    internal const val POLL_MAX_ATTEMPTS: Int = 40

    /**
     * All missing-argument rejections share this code and differ only in their message.
     */
    internal const val ERROR_GENERIC = "RC_PAYWALL_ERROR"
    internal const val ERROR_NO_ACTIVITY = "RC_PAYWALL_NO_ACTIVITY"
    internal const val ERROR_OFFERING_NOT_FOUND = "RC_PAYWALL_OFFERING_NOT_FOUND"
    internal const val ERROR_OFFERINGS = "RC_PAYWALL_OFFERINGS_ERROR"
    internal const val ERROR_OPEN_FAILED = "RC_PAYWALL_OPEN_FAILED"

    /** JSON result status values returned to the JS layer. */
    internal const val RESULT_PURCHASED = "PURCHASED"
    internal const val RESULT_RESTORED = "RESTORED"
    internal const val RESULT_CANCELLED = "CANCELLED"

    // MARK: - Validation

    /** A plugin-call rejection: a human message paired with a stable error code. */
    data class Rejection(val message: String, val code: String)

    /**
     * An empty string is rejected the same as null.
     */
    fun validateOfferingIdentifier(offeringIdentifier: String?): Rejection? =
        if (offeringIdentifier.isNullOrEmpty()) Rejection("Missing offeringIdentifier", ERROR_GENERIC) else null

    fun validateRequestId(requestId: String?): Rejection? =
        if (requestId.isNullOrEmpty()) Rejection("Missing requestId", ERROR_GENERIC) else null

    /**
     * Only null or empty is rejected; the string is not parsed here.
     */
    fun validateExternalUrl(url: String?): Rejection? =
        if (url.isNullOrEmpty()) Rejection("Missing or invalid url", ERROR_GENERIC) else null

    // MARK: - Error shapes

    fun noActivity(): Rejection = Rejection("Activity unavailable", ERROR_NO_ACTIVITY)

    /**
     * A null message is rendered as the text "null" by the string template.
     */
    fun offeringsFailed(message: String?): Rejection =
        Rejection("Failed to load offerings: $message", ERROR_OFFERINGS)

    fun offeringNotFound(offeringIdentifier: String): Rejection =
        Rejection(
            "Offering '$offeringIdentifier' not found and no current offering",
            ERROR_OFFERING_NOT_FOUND,
        )

    fun openFailed(message: String?): Rejection =
        Rejection("Failed to open URL: $message", ERROR_OPEN_FAILED)

    // MARK: - Offering resolution

    /**
     * Pick the offering to present: the offering named [requested], falling back to
     * the [current] offering if it doesn't exist.
     */
    fun <T> resolveOffering(all: Map<String, T>, current: T, requested: String): T =
        all[requested] ?: current

    // MARK: - Result mapping

    /** Map a nullable dismissal [result] (PURCHASED / RESTORED) to its wire value, defaulting to CANCELLED. */
    fun dismissResult(result: String?): String = result ?: RESULT_CANCELLED

    // MARK: - External-link interception

    /**
     * Whether a navigation should be intercepted: only `ACTION_VIEW` for an `http(s)` URI.
     * Every other action / scheme (intents, custom schemes) is not intercepted.
     */
    fun shouldIntercept(action: String?, scheme: String?): Boolean {
        if (action != ACTION_VIEW) return false
        // A null scheme is not intercepted. Lowercasing lets "HTTPS" or "Http" match.
        val lower = scheme?.lowercase() ?: return false
        return lower == "http" || lower == "https"
    }

    // MARK: - Loading-gate selectors / CSS / JS

    /** Overlays the paywall must reveal: the element and any descendant. */
    val GATE_SELECTORS: List<String> = listOf(
        ".pg-overlay",
        ".pgv-overlay",
        ".pg-status-overlay",
        ".fsa-root",
    )

    /**
     * Each selector appears twice, e.g. ".fsa-root, .fsa-root *". Descendants can override an
     * inherited hidden visibility, so this re-shows overlays nested inside hidden body children.
     */
    private fun visibleSelectors(): String =
        GATE_SELECTORS.joinToString(", ") { "$it, $it *" }

    /** Combined query selector for element detection. */
    fun gateQuerySelector(): String = GATE_SELECTORS.joinToString(", ")

    /**
     * The gate CSS: make the html/body/ion-app/#root/.bb-app-shell backgrounds transparent,
     * hide every body child except scripts and styles, and keep the gate overlays visible.
     */
    fun gateCss(): String = listOf(
        "html, body, ion-app, #root, .bb-app-shell { background: transparent !important; }",
        "body > *:not(script):not(style) { visibility: hidden !important; }",
        "${visibleSelectors()} { visibility: visible !important; }",
    ).joinToString(" ")

    /** JS expression that resolves to `true` once the paywall gate markup is present. */
    fun gateDetectionScript(): String =
        "(function(){return !!document.querySelector('${gateQuerySelector()}')})()"

    /** JS that injects [gateCss] into the WebView document (idempotent). */
    fun injectGateCssScript(): String {
        // The CSS is placed inside a JS template literal, so it must never contain a backtick or
        // "${".
        val css = gateCss()
        return """
        (function(){
          if (window.__rcPaywallGateStyle) return;
          var s = document.createElement('style');
          s.id = '__rc_paywall_gate_style';
          s.textContent = `$css`;
          document.head.appendChild(s);
          window.__rcPaywallGateStyle = s;
        })();
    """.trimIndent()
    }

    /** JS that removes the injected gate CSS. */
    fun removeGateCssScript(): String =
        """
        (function(){
          var s = window.__rcPaywallGateStyle;
          if (s && s.parentNode) s.parentNode.removeChild(s);
          window.__rcPaywallGateStyle = null;
        })();
    """.trimIndent()

    // MARK: - Poll bounds

    fun pollElapsedMs(attempt: Int): Long = attempt * POLL_INTERVAL_MS

    /**
     * Gives up only once attempt exceeds 40, so attempt 40 is still polled; pollElapsedMs(40) = 40
     * × 16 = 640 ms.
     */
    fun shouldGiveUpPolling(attempt: Int): Boolean = attempt > POLL_MAX_ATTEMPTS

    // MARK: - Pending-resume store

    /**
     * Map of requestId → completion resume.
     *
     * - **insertion-ordered iteration** (`java.util.LinkedHashMap`)
     * - **last-write-wins** on duplicate keys (put replaces; no growth).
     * - **release-after-resolve** (take removes the entry; clear drops everything).
     */
    internal class PendingResumes<T> {
        /**
         * Re-putting an existing key keeps its original position in iteration order.
         */
        private val entries: MutableMap<String, T> = LinkedHashMap()

        /** Register (or overwrite) the resume for [requestId]. */
        fun put(requestId: String, resume: T) {
            // Overwriting discards the previous resume without resolving it.
            entries[requestId] = resume
        }

        /** Remove and return the resume for [requestId], if present. */
        fun take(requestId: String): T? = entries.remove(requestId)

        /** Drop every pending resume without resolving them. */
        fun clear() {
            // Dropped resumes are never called, so any caller still waiting gets no result.
            entries.clear()
        }

        val size: Int get() = entries.size
    }
}
