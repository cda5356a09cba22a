/*
 * Tests MainActivity on Robolectric through Page. The tests cover registering the plugins listed
 * in capacitor.plugins.json, the WebView's settings, keeping the navigation bar hidden, sending
 * throttled memory warnings to the page, and reloading after the renderer dies. Before each test,
 * WebViewCrashRecovery's static fields are reset by reflection so that every test starts as a
 * fresh process would. advance moves the main looper's clock forward, so throttles and crash-loop
 * windows run out without real waiting.
 */
package org.tordanor.app.obmevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebView;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the exact script that a memory warning sends. The tests count scripts equal to it in
     * Page.scripts.
     */
    private static final String MEMORY_WARNING = "window.Capacitor.triggerEvent(\"sbMemoryWarning\", \"window\")";

    @Before
    public void newProcess() {
        // Each test is a new app process, as on a phone: WebViewCrashRecovery's process state starts afresh.
        ReflectionHelpers.setStaticField(WebViewCrashRecovery.class, "debugKillHookRegistered", false);
        // Zero means no earlier route recovery, so a recovery from an earlier test cannot make
        // this test's first renderer death look like a crash loop.
        ReflectionHelpers.setStaticField(WebViewCrashRecovery.class, "lastRouteRecoveryAtMs", 0L);
    }

    @Test
    public void startsWithThePluginsOfItsListAndAnswersThePageWithTheFreeBytesOfItsVolume() throws Exception {
        Page page = Page.start();
        MainActivity activity = page.activity();
        JSONArray plugins = new JSONArray(new String(
            activity.getAssets().open("capacitor.plugins.json").readAllBytes(), "UTF-8"));
        for (int i = 0; i < plugins.length(); i++) {
            String classpath = plugins.getJSONObject(i).getString("classpath");
            // Every listed classpath must carry @CapacitorPlugin; its name is the key the bridge
            // registers the plugin under.
            String name = Class.forName(classpath).getAnnotation(com.getcapacitor.annotation.CapacitorPlugin.class).name();
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }

        JSONObject answer = page.call("{\"pluginId\":\"DiskSpace\",\"methodName\":\"getFreeBytes\",\"options\":{}}");

        assertTrue(answer.getBoolean("success"));
        long usable = activity.getFilesDir().getUsableSpace();
        // The tolerance is 256 MiB (256 << 20 bytes), since the host's usable space can change
        // between the plugin's reading and this one.
        assertEquals(usable, answer.getJSONObject("data").getLong("freeBytes"), 256L << 20);
    }

    @Test
    public void appStartSetsUpTheWebViewAndHidesTheNavigationBar() {
        Page page = Page.start();
        WebView webView = page.webView();
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        assertFalse(webView.isHapticFeedbackEnabled());
        // The default video poster is a 1x1 transparent bitmap, so a video with no poster of its
        // own shows nothing.
        Bitmap poster = shadowOf(webView).getWebChromeClient().getDefaultVideoPoster();
        assertEquals(1, poster.getWidth());
        assertEquals(Color.TRANSPARENT, poster.getPixel(0, 0));
        // Page records the argument of setWebContentsDebuggingEnabled and resets it to null at
        // start, so this fails if the activity never calls it.
        assertEquals(page.activity().getResources().getBoolean(R.bool.webview_inspectable),
            Page.PageWebView.webContentsDebuggingEnabled);

        Window window = page.activity().getWindow();
        // A cleared navigation-bar bit in the requested visible types means the bar is hidden.
        assertEquals(0, window.getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.navigationBars());
        window.getInsetsController().show(WindowInsets.Type.navigationBars());
        // Regaining window focus hides the bar again after something has shown it.
        page.activity().onWindowFocusChanged(true);
        assertEquals(0, window.getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.navigationBars());
    }

    @Test
    public void memoryWarningsReachThePage() {
        Page page = Page.start();
        // Three warnings 5 s apart are all sent, so a warning exactly 5 s after the previous one
        // passes the throttle.
        page.activity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        advance(5);
        page.activity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        advance(5);
        page.activity().onLowMemory();
        page.pump();

        assertEquals(3, Page.scripts.stream().filter(MEMORY_WARNING::equals).count());
    }

    @Test
    public void memoryWarningsGoOutAtMostOncePerFiveSecondsAndOnlyForLowOrCriticalTrims() {
        Page page = Page.start();
        // UI_HIDDEN and RUNNING_MODERATE send nothing. RUNNING_LOW sends the one warning, and both
        // onLowMemory at the same moment and RUNNING_CRITICAL 4 s later fall inside its 5 s
        // window.
        page.activity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        page.activity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        page.activity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        page.activity().onLowMemory();
        advance(4);
        page.activity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        page.pump();

        assertEquals(1, Page.scripts.stream().filter(MEMORY_WARNING::equals).count());
    }

    @Test
    public void rendererDeathReloadsTheRouteOnARecreatedActivityAndTheStartUrlInACrashLoop() {
        Page page = Page.start();
        boolean killHook = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // The test fails unless some registered receiver filters for E2E_KILL_ACTION.
            killHook |= receiver.getIntentFilter().hasAction(WebViewCrashRecovery.E2E_KILL_ACTION);
        }
        assertTrue("a debuggable build registers the kill broadcast", killHook);
        String startUrl = page.webView().getUrl();

        MainActivity first = page.activity();
        page.webView().loadUrl("https://localhost/lessons/3");
        // The first renderer death recreates the activity and reloads the route it was on.
        page.rendererGone();
        assertNotSame(first, page.activity());
        assertEquals("https://localhost/lessons/3", page.webView().getUrl());

        // A second death 29 s after the route reload counts as a crash loop, and the start URL is
        // loaded instead.
        advance(29);
        page.webView().loadUrl("https://localhost/lessons/4");
        page.rendererGone();
        assertEquals(startUrl, page.webView().getUrl());

        // This death comes 31 s after the first route reload, and the route is reloaded again. The
        // start-URL reload in between did not restart the window, which the times place between 29
        // and 31 s.
        advance(2);
        page.webView().loadUrl("https://localhost/lessons/5");
        page.rendererGone();
        assertEquals("https://localhost/lessons/5", page.webView().getUrl());
    }

    private static void advance(int seconds) {
        // Idles the main looper for that long on Robolectric's clock, running whatever falls due,
        // with no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
