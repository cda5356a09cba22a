/*
 * Drives the RcPaywall plugin through Capacitor's bridge the way the page would: calls are posted
 * through Page, and their answers and events are read back from the scripts the bridge sends to
 * the WebView. Each test starts a fresh Page and subscribes its listeners before presenting a
 * paywall, so that the returned callbackIds collect every event. Screen finds and taps labels in
 * the activity's content view, and each tap or wait pumps the loopers so the plugin's main-thread
 * work runs. After each test the shared Purchases instance goes back to unpaid, so a test that
 * paid leaves no paying store to the next one.
 */
package org.obmevik.rcpaywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import androidx.compose.ui.platform.ComposeView;
import com.revenuecat.purchases.Purchases;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tordanor.app.obmevik.Page;
import org.tordanor.app.obmevik.Screen;

@RunWith(RobolectricTestRunner.class)
public class RcPaywallPluginTest {

    private Page page;
    private ViewGroup content;

    @Before
    public void start() {
        page = Page.start();
        content = page.activity().findViewById(android.R.id.content);
    }

    @After
    public void unpaid() {
        Purchases.getSharedInstance().setPaidForTests(false);
    }

    private String post(String method, String options) throws Exception {
        // The JSON is built by concatenation, so options must already be JSON object text and
        // method must hold no quote. The value returned is the callbackId that Page assigned, and
        // every answer or event for the call carries it.
        return page.post("{\"pluginId\":\"RcPaywall\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    private JSONObject call(String method, String options) throws Exception {
        // This waits only for the first answer. presentPaywall answers only when the paywall
        // closes, which is why present posts it instead of calling it.
        return page.await(post(method, options), 1).get(0);
    }

    /**
     * Every later event of that name is answered on the returned callbackId, so await(id, n) waits
     * for the nth event.
     */
    private String listen(String event) throws Exception {
        return post("addListener", "{\"eventName\":\"" + event + "\"}");
    }

    private void waitUntil(BooleanSupplier done) throws Exception {
        // Polls for at most 10 s, pumping every 5 ms. On timeout it returns without failing, so
        // the assertion that follows reports the failure.
        for (long until = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < until; ) {
            Thread.sleep(5);
            page.pump();
        }
    }

    private String present(String offering) throws Exception {
        String presented = post("presentPaywall", "{\"offeringIdentifier\":\"" + offering + "\"}");
        // Close is always rendered by the paywall, whatever the offering, so its label shows that
        // the ComposeView has been composed.
        waitUntil(() -> Screen.labels(content).contains("Close"));
        return presented;
    }

    /** Waits for the page's layer or the paywall to be drawn on top, and checks the WebView's background with it. */
    private void assertOnTop(boolean webViewLayer) throws Exception {
        // If the last child of content is not a ComposeView, the page's layer has been raised
        // above the paywall.
        waitUntil(() -> !(content.getChildAt(content.getChildCount() - 1) instanceof ComposeView) == webViewLayer);
        View top = content.getChildAt(content.getChildCount() - 1);
        assertEquals(webViewLayer, !(top instanceof ComposeView));
        // Whichever layer is on top is lifted to translationZ 1000, while the first child of
        // content stays at 0.
        assertEquals(1000f, top.getTranslationZ(), 0f);
        assertEquals(0f, content.getChildAt(0).getTranslationZ(), 0f);
        assertEquals(webViewLayer ? Color.TRANSPARENT : Color.WHITE, shadowOf(page.webView()).getBackgroundColor());
    }

    private void tap(String label) {
        // The label is the failure message, so a missed tap names what was looked for.
        assertTrue(label, Screen.tap(content, label));
        page.pump();
    }

    private static JSONObject data(List<JSONObject> answers, int index) throws Exception {
        // Both events and call answers carry their payload under "data".
        return answers.get(index).getJSONObject("data");
    }

    @Test
    public void presentsTheNamedOfferingOverTheWebViewAndClosesIt() throws Exception {
        String dismissed = listen("paywallDismissed");
        String cancelled = listen("onPurchaseCancelled");
        String presented = present("winback");

        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ComposeView);
        // Shows the paywall's order: title, then the offering's packages (winback has only
        // $rc_annual), then restore, close and the terms link.
        assertEquals(List.of("Upgrade", "$rc_annual", "Restore purchases", "Close", "Terms of service"), Screen.labels(content));
        // Back fires onPurchaseCancelled but leaves the paywall open, as the Close label still on
        // screen shows.
        page.activity().getOnBackPressedDispatcher().onBackPressed();
        page.await(cancelled, 1);
        assertTrue(Screen.labels(content).contains("Close"));

        // closePaywall settles the pending presentPaywall call with result CANCELLED.
        call("closePaywall", "{}");
        assertEquals("CANCELLED", data(page.await(presented, 1), 0).getString("result"));
        page.await(dismissed, 1);
        // Page.scripts keeps send order, so the first script sent to either callbackId shows which
        // went out first.
        List<String> replies = Page.scripts.stream()
            .filter(s -> s.contains("\"callbackId\":\"" + presented + "\"") || s.contains("\"callbackId\":\"" + dismissed + "\""))
            .collect(Collectors.toList());
        assertTrue("the call resolves before paywallDismissed", replies.get(0).contains("CANCELLED"));
        // No labels left means the paywall's ComposeView has been removed.
        assertTrue(Screen.labels(content).isEmpty());
    }

    @Test
    public void purchaseWaitsAtTheGateUntilThePageResumesIt() throws Exception {
        String initiated = listen("onPurchaseInitiated");
        String errors = listen("onPurchaseError");
        String completed = listen("onPurchaseCompleted");
        String presented = present("default");

        // The tap asks the plugin's listener before buying. The plugin holds the purchase and
        // emits onPurchaseInitiated with the package and a requestId.
        tap("$rc_monthly");
        JSONObject first = data(page.await(initiated, 1), 0);
        assertEquals("$rc_monthly", first.getJSONObject("package").getString("identifier"));
        // While the purchase is held, the gate CSS is sent to the page and the page's layer is
        // raised above the paywall.
        assertTrue(Page.scripts.contains(RcPaywallCore.INSTANCE.injectGateCssScript()));
        assertOnTop(true);
        // Proceeding puts the paywall back on top. The store is unpaid, so the purchase fails, and
        // the error names the product premium_monthly.
        call("resumePurchaseInitiated", "{\"requestId\":\"" + first.getString("requestId") + "\",\"shouldProceed\":true}");
        assertOnTop(false);
        assertTrue(data(page.await(errors, 1), 0).getJSONObject("error").getString("message").contains("premium_monthly"));
        // A failed purchase leaves the paywall open, so presentPaywall has still had no answer.
        assertTrue(page.answers(presented).isEmpty());
        // The page can raise and lower its gate layer itself, outside a held purchase.
        call("prepareGateOverlay", "{}");
        assertOnTop(true);
        call("restorePaywallChrome", "{}");
        assertOnTop(false);

        Purchases.getSharedInstance().setPaidForTests(true);
        tap("$rc_annual");
        // The second onPurchaseInitiated event is index 1 of the two awaited.
        String requestId = data(page.await(initiated, 2), 1).getString("requestId");
        // shouldProceed is left out here and the purchase still goes ahead, so a missing flag
        // counts as proceeding.
        call("resumePurchaseInitiated", "{\"requestId\":\"" + requestId + "\"}");
        assertEquals("[\"premium_annual\"]",
            data(page.await(completed, 1), 0).getJSONObject("customerInfo").getJSONArray("activeSubscriptions").toString());
        assertEquals("PURCHASED", data(page.await(presented, 1), 0).getString("result"));
        // Waits 1 s with pumping so that any timed gate poll still pending would have run, then
        // checks that it raised nothing.
        long pollOver = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > pollOver);
        assertEquals("no gate poll raises the page once the paywall is gone", 0f, content.getChildAt(0).getTranslationZ(), 0f);
        assertEquals(Color.WHITE, shadowOf(page.webView()).getBackgroundColor());
    }

    @Test
    public void opensExternalUrlsAndSendsThePaywallsLinksToThePage() throws Exception {
        // openExternalUrl starts an ACTION_VIEW activity for the given URL.
        call("openExternalUrl", "{\"url\":\"https://localhost/help\"}");
        Intent opened = shadowOf(page.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://localhost/help", opened.getDataString());

        String clicks = listen("onURLClick");
        present("default");
        tap("Terms of service");
        assertEquals("https://localhost/terms", data(page.await(clicks, 1), 0).getString("url"));
        // The terms link reaches the page as onURLClick, and no activity is started for it. The
        // activity from openExternalUrl was already taken from the queue above.
        assertNull(shadowOf(page.activity()).getNextStartedActivity());
    }
}
