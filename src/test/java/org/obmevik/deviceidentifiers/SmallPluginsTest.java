/*
 * Robolectric tests that drive two small plugins through Page. Each test sends a JSON request
 * naming pluginId, methodName and options, then reads the answer's data object. One checks the
 * answer to a backup-exclusion request, and the other checks the identifier set reported when play
 * services are absent.
 */
package org.obmevik.deviceidentifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tordanor.app.obmevik.Page;

@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {

    @Test
    public void backupExclusionResolvesNotExcluded() throws Exception {
        // Although excluded:true is requested, the expected answer reports excluded as false.
        JSONObject answer = Page.start().call("{\"pluginId\":\"BackupExclusion\",\"methodName\":\"setExcludedFromBackup\",\"options\":{\"excluded\":true}}");
        assertFalse(answer.getJSONObject("data").getBoolean("excluded"));
    }

    @Test
    public void identifiersWithoutPlayServicesSayWhyAndGiveTheAndroidId() throws Exception {
        Page page = Page.start();
        JSONObject data = page.call("{\"pluginId\":\"DeviceIdentifiers\",\"methodName\":\"getIdentifiers\",\"options\":{}}")
            .getJSONObject("data");

        assertTrue(data.isNull("advertisingId"));
        assertEquals("unavailable", data.getString("advertisingIdStatus"));
        assertTrue(data.isNull("limitAdTracking"));
        assertEquals("GooglePlayServicesNotAvailableException", data.getString("advertisingIdDetail"));
        assertTrue(data.isNull("appSetId"));
        assertTrue(data.isNull("appSetIdScope"));
        assertEquals(Settings.Secure.getString(page.activity().getContentResolver(), Settings.Secure.ANDROID_ID),
            data.getString("androidId"));
        assertTrue(data.isNull("identifierForVendor"));
    }
}
