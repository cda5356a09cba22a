package org.tordanor.app.obmevik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.WebViewRenderProcess;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import java.lang.ref.WeakReference;

/**
 * Android System WebView renderer-crash recovery.
 *
 * When the WebView renderer dies, we:
 *
 *  1. remember the URL that was on screen (read from the WebView's {@code getUrl()}),
 *  2. recreate the activity (tearing down + rebuilding bridge/WebView),
 *  3. on the recreated activity's install, load the surviving route URL.
 *
 * A cooldown prevents an infinite recreate-loop if the renderer keeps dying. A DEBUG-only
 * broadcast hook lets the path be triggered on demand — see {@link #E2E_KILL_ACTION}.
 */
public final class WebViewCrashRecovery {

    private static final String TAG = "webview-crash-recovery";

    /** A second renderer death within this window gives up on route-survival and lands at the start URL. */
    private static final long CRASH_LOOP_WINDOW_MS = 30_000;

    /**
     * DEBUG-only hook. A debuggable build registers a receiver for this action that force-terminates
     * the live WebView renderer via {@code WebViewRenderProcess.terminate()} on demand. The receiver
     * registration is guarded by the {@code FLAG_DEBUGGABLE} branch in {@link #installDebugKillHook}.
     */
    static final String E2E_KILL_ACTION = "org.tordanor.app.obmevik.E2E_KILL_WEBVIEW_RENDERER";

    /** The WebView the recovery machinery is currently armed on; re-bound on every activity recreate. */
    private static WeakReference<WebView> currentWebView = new WeakReference<>(null);

    /** The URL to restore after a crash-recovery recreate, consumed by the freshly created activity. */
    private static String pendingRouteUrl = null;

    /**
     * The URL we are awaiting a commit on after recreate-recover. Set when the reload is issued in
     * {@link #resumePendingRouteRecovery} and cleared once the WebView reports that URL finished
     * loading.
     */
    private static String awaitingCommitUrl = null;

    /** Elapsed-realtime timestamp of the last route recovery, for crash-loop detection. */
    private static long lastRouteRecoveryAtMs = 0;

    private static boolean debugKillHookRegistered = false;

    private WebViewCrashRecovery() {}

    /**
     * Arms renderer-crash recovery for the given activity and bridge. Registers a {@link WebViewListener}
     * that intercepts {@code onRenderProcessGone} and always reports it as handled.
     *
     * <p>If the bridge or its WebView is unavailable, logs an error and skips arming.
     */
    public static void install(final Activity activity, Bridge bridge) {
        if (bridge == null || bridge.getWebView() == null) {
            Log.e(TAG, "Bridge/WebView unavailable at install — renderer crash recovery is NOT armed");
            return;
        }
        // Held weakly so this static field does not keep a destroyed activity's WebView alive.
        // Listeners still attached to older WebViews compare against it to ignore their own
        // renderer deaths.
        currentWebView = new WeakReference<>(bridge.getWebView());

        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                // Both paths report the death as handled, including for a stale WebView.
                if (webView != currentWebView.get()) {
                    // A stale WebView from a prior activity instance — its renderer death is not ours.
                    return true;
                }
                handleRendererGone(activity, webView, detail);
                return true;
            }

            @Override
            public void onPageLoaded(WebView webView) {
                if (webView == currentWebView.get()) {
                    noteRecoveryNavigationCommitted(webView);
                }
            }
        });

        installDebugKillHook(activity);

        // If a previous renderer death left a route to restore, resume restore on this fresh WebView.
        resumePendingRouteRecovery(bridge);
    }

    private static void handleRendererGone(Activity activity, WebView webView, RenderProcessGoneDetail detail) {
        long now = SystemClock.elapsedRealtime();
        // A crash loop means this death came within 30 s of the last route recovery. Example: a
        // recovery at 100000 and a death at 120000 gives 20000 < 30000, so the app lands at the
        // start URL. Only route recoveries update the timestamp. A further death at 140000 is
        // compared with 100000, and since 40000 is not under the window, the route is restored
        // again.
        boolean crashLoop = lastRouteRecoveryAtMs != 0
            && (now - lastRouteRecoveryAtMs) < CRASH_LOOP_WINDOW_MS;

        // Read the surviving URL from the WebView before the activity is torn down.
        String currentUrl = null;
        try {
            currentUrl = webView.getUrl();
        } catch (RuntimeException ignored) {}

        awaitingCommitUrl = null; // any previous recovery's commit handshake is moot now

        if (crashLoop) {
            // The renderer keeps dying — fall back to the plain recreate (lands at the start URL) so we
            // do not spin in restore-and-die forever.
            pendingRouteUrl = null;
            Log.e(TAG, "WebView render process gone again within the crash-loop window — recovering at the start URL");
        } else if (currentUrl != null) {
            pendingRouteUrl = currentUrl;
            lastRouteRecoveryAtMs = now;
            Log.w(TAG, "WebView render process gone (didCrash=" + detail.didCrash()
                + ") — reloading surviving route " + currentUrl);
        } else {
            pendingRouteUrl = null;
            Log.e(TAG, "WebView render process gone with no surviving session — recovering at the start URL");
        }

        // Tear down + rebuild the Activity (bridge + WebView), unless it is already finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity already tearing down — recovery deferred to the next launch");
            return;
        }
        // recreate runs onCreate again, which calls install on the new bridge and consumes
        // pendingRouteUrl there.
        activity.recreate();
    }

    /**
     * On the freshly recreated WebView, load the surviving pre-crash route, if any.
     */
    private static void resumePendingRouteRecovery(Bridge bridge) {
        String route = pendingRouteUrl;
        if (route == null) {
            return;
        }
        // Cleared before loading so a later install does not replay the same route.
        pendingRouteUrl = null;
        // Record the URL we are recovering to; onPageLoaded logs the commit once the load lands on it.
        awaitingCommitUrl = route;
        Log.i(TAG, "Resuming route recovery after activity recreation — loading " + route);
        // Non-null here because install returns early without a WebView.
        bridge.getWebView().loadUrl(route);
    }

    /**
     * Fired (via {@link WebViewListener#onPageLoaded}) for page loads on the current WebView. When it
     * lands on the URL we were restoring, logs the success marker. Called only for the current WebView
     * (the guard lives in the {@code WebViewListener} overrides).
     */
    private static void noteRecoveryNavigationCommitted(WebView webView) {
        String expected = awaitingCommitUrl;
        if (expected == null) {
            return;
        }
        String current = null;
        try {
            current = webView.getUrl();
        } catch (RuntimeException ignored) {}
        // Only an exact string match counts. A load ending on a different URL, such as after a
        // redirect, leaves the marker armed until a matching load or the next renderer death.
        if (current != null && current.equals(expected)) {
            awaitingCommitUrl = null;
            Log.i(TAG, "Route recovery committed — WebView restored without losing the route");
        }
    }

    /**
     * DEBUG-only: registers the kill broadcast receiver that force-terminates the current WebView
     * renderer. The registration is guarded by the application's {@code FLAG_DEBUGGABLE} flag.
     */
    private static void installDebugKillHook(final Activity activity) {
        int flags = activity.getApplicationInfo().flags;
        if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        // The receiver is registered once per process on the application context, so recreates do
        // not stack receivers. It reads currentWebView when a broadcast arrives, so it always
        // targets the newest WebView.
        if (debugKillHookRegistered) {
            return;
        }
        debugKillHookRegistered = true;

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WebView webView = currentWebView.get();
                if (webView == null) {
                    Log.e(TAG, "e2e renderer kill requested but no WebView is registered");
                    return;
                }
                // Where renderer access/termination is unsupported, log and do nothing.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_RENDERER)
                    || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_TERMINATE)) {
                    Log.e(TAG, "e2e renderer kill requested but WebViewRenderProcess.terminate() is unsupported here");
                    return;
                }
                WebViewRenderProcess renderer = WebViewCompat.getWebViewRenderProcess(webView);
                // Null when the WebView currently has no renderer process.
                if (renderer == null) {
                    Log.e(TAG, "e2e renderer kill requested but the WebView has no live renderer");
                    return;
                }
                Log.w(TAG, "e2e hook terminating the WebView renderer on request");
                renderer.terminate();
            }
        };
        // Registered as exported so the broadcast can be sent from outside the app; debug builds only.
        ContextCompat.registerReceiver(
            activity.getApplicationContext(),
            receiver,
            new IntentFilter(E2E_KILL_ACTION),
            ContextCompat.RECEIVER_EXPORTED
        );
    }
}
