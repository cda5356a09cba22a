/*
 * Hosts the bridge's WebView and tunes it once super.onCreate has run: native text size, no
 * overscroll or haptics, and a blank default video poster, all skipped if the bridge or WebView is
 * null. It then arms renderer-crash recovery and hides the navigation bar, hiding it again
 * whenever the window regains focus. Both memory-pressure callbacks go through one throttled
 * method that raises a window event in the web layer.
 */
package org.tordanor.app.obmevik;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;

public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {

    /**
     * Minimum gap between forwarded warnings: warnings at 1000 ms and 4000 ms forward only the
     * first.
     */
    private static final long MEMORY_WARNING_THROTTLE_MS = 5000;

    private long lastMemoryWarningForwardAt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remote inspection is enabled only when this boolean resource is true.
        if (getResources().getBoolean(R.bool.webview_inspectable)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            // A fixed 100 percent zoom keeps page text from following the system font-size
            // setting.
            webView.getSettings().setTextZoom(100);
            webView.setHapticFeedbackEnabled(false);
            suppressDefaultVideoPoster(webView);
        }
        // Called even when the bridge is null, since install logs and skips arming itself.
        WebViewCrashRecovery.install(this, bridge);
        hideNavigationBar();
    }

    private void suppressDefaultVideoPoster(WebView webView) {
        // Hand the WebView a 1x1 transparent poster for videos without a `poster`
        // attribute. Extending the Bridge's chrome client keeps its other handling.
        webView.setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // A single transparent ARGB pixel, so nothing is drawn before playback.
                return Bitmap.createBitmap(new int[] { Color.TRANSPARENT }, 1, 1, Bitmap.Config.ARGB_8888);
            }
        });
    }

    private void hideNavigationBar() {
        Window window = getWindow();
        WindowInsetsControllerCompat insetsController =
            WindowCompat.getInsetsController(window, window.getDecorView());
        // A swipe shows the bars only temporarily, after which they hide again.
        insetsController.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.navigationBars());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A bar revealed by a swipe or a dialog is hidden again once focus returns.
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only RUNNING_LOW / RUNNING_CRITICAL forward a memory warning to the web layer;
        // other trim levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            forwardMemoryWarningToWeb();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        forwardMemoryWarningToWeb();
    }

    private void forwardMemoryWarningToWeb() {
        long now = SystemClock.elapsedRealtime();
        // Suppressed calls leave the timestamp unchanged: last=10000, now=12000 gives 2000 < 5000,
        // so it returns early.
        if (now - lastMemoryWarningForwardAt < MEMORY_WARNING_THROTTLE_MS) return;
        lastMemoryWarningForwardAt = now;
        if (bridge != null) {
            bridge.triggerWindowJSEvent("sbMemoryWarning");
        }
    }

    @Override
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {}
}
