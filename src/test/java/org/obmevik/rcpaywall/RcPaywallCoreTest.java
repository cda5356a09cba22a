/*
 * Plain JUnit tests for RcPaywallCore, a Kotlin object reached through INSTANCE. They cover
 * argument validation, offering lookup with a fallback, the dismiss result, which intents to
 * intercept, the polling limit and the PendingResumes map.
 */
package org.obmevik.rcpaywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

public class RcPaywallCoreTest {

    private final RcPaywallCore core = RcPaywallCore.INSTANCE;

    @Test
    public void validationRejectsMissingAndEmptyArguments() {
        // Both null and "" fail validation, and a valid value returns null instead of an error.
        assertEquals("RC_PAYWALL_ERROR", core.validateOfferingIdentifier(null).getCode());
        assertEquals("Missing offeringIdentifier", core.validateOfferingIdentifier("").getMessage());
        assertNull(core.validateOfferingIdentifier("default"));
        assertEquals("Missing requestId", core.validateRequestId("").getMessage());
        assertNull(core.validateRequestId("r1"));
        assertEquals("Missing or invalid url", core.validateExternalUrl(null).getMessage());
        // The URL check tests only for presence, so "not a url" is accepted.
        assertNull(core.validateExternalUrl("not a url"));
    }

    @Test
    public void offeringFallsBackToTheCurrentOne() {
        Map<String, String> all = Map.of("default", "D", "winback", "W");
        // A known identifier returns its offering, and an unknown one falls back to the current
        // offering. If the current offering is null too, the result is null.
        assertEquals("W", core.resolveOffering(all, "D", "winback"));
        assertEquals("D", core.resolveOffering(all, "D", "nosuch"));
        assertNull(core.resolveOffering(all, null, "nosuch"));
        // A null dismissal result is reported as CANCELLED, and any other value passes through
        // unchanged.
        assertEquals("CANCELLED", core.dismissResult(null));
        assertEquals("RESTORED", core.dismissResult("RESTORED"));
    }

    @Test
    public void interceptsOnlyViewIntentsForHttpAndHttps() {
        // Only the VIEW action qualifies, and the scheme comparison ignores case, so "HTTP"
        // matches.
        assertTrue(core.shouldIntercept("android.intent.action.VIEW", "https"));
        assertTrue(core.shouldIntercept("android.intent.action.VIEW", "HTTP"));
        assertFalse(core.shouldIntercept("android.intent.action.VIEW", "mailto"));
        assertFalse(core.shouldIntercept("android.intent.action.VIEW", null));
        assertFalse(core.shouldIntercept("android.intent.action.SEND", "https"));
        assertFalse(core.shouldIntercept(null, "https"));
    }

    @Test
    public void pollingGivesUpAfterFortyAttempts() {
        // Attempt 40 is still allowed and attempt 41 gives up. 40 attempts correspond to 640 ms of
        // elapsed polling.
        assertFalse(core.shouldGiveUpPolling(40));
        assertTrue(core.shouldGiveUpPolling(41));
        assertEquals(640, core.pollElapsedMs(40));
    }

    @Test
    public void pendingResumesAreTakenOnceAndClearedTogether() {
        // Putting a key twice replaces its value without adding an entry, and take removes what it
        // returns. clear drops every entry, so size returns to 0.
        RcPaywallCore.PendingResumes<String> resumes = new RcPaywallCore.PendingResumes<>();
        resumes.put("a", "first");
        resumes.put("b", "second");
        resumes.put("a", "replaced");
        assertEquals(2, resumes.getSize());
        assertEquals("replaced", resumes.take("a"));
        assertNull(resumes.take("a"));
        resumes.clear();
        assertNull(resumes.take("b"));
        assertEquals(0, resumes.getSize());
    }
}
