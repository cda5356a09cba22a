/*
 * Robolectric tests for the LegacyDataBridge plugin, which exposes files, preferences and face
 * images left in the app's private storage. The tests plant data under the activity's files
 * directory and its shared preferences, then call plugin methods through Page. A separate
 * JavaScript interface, SBLegacyRealmRange, serves byte windows of realm files, but only after
 * setRealmRangeReaderArmed has switched it on. Several tests check that missing data resolves with
 * a fixed shape while bad names are rejected.
 */
package org.obmevik.legacydatabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tordanor.app.obmevik.Page;

@RunWith(RobolectricTestRunner.class)
public class LegacyDataBridgeTest {

    private Page page;
    private File files;

    @Before
    public void start() {
        page = Page.start();
        files = page.activity().getFilesDir();
    }

    /**
     * Returns the data object when the answer has one, and otherwise the whole answer. A rejected
     * call therefore comes back with its success and error fields intact.
     */
    private JSONObject call(String method, String options) throws Exception {
        JSONObject answer = page.call("{\"pluginId\":\"LegacyDataBridge\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : answer;
    }

    /**
     * Parent directories are created first so nested paths such as faces/a.png can be written. The
     * File is returned so a caller can resize it afterwards.
     */
    private File put(String path, byte[] bytes) throws Exception {
        File file = new File(files, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Looks up the interface object by name and invokes the first public method whose name
     * matches, with no check of parameter types. An unknown method name fails the test with an
     * AssertionError that names it. Results are strings, with "-1" and "" standing for refusals.
     */
    private Object range(String method, Object... args) throws Exception {
        Object reader = page.javascriptInterface("SBLegacyRealmRange");
        for (java.lang.reflect.Method m : reader.getClass().getMethods()) {
            if (m.getName().equals(method)) return m.invoke(reader, args);
        }
        throw new AssertionError(method);
    }

    @Test
    public void importsTheEarlierAppsFilesPreferencesAndFaces() throws Exception {
        byte[] realm = "realm bytes".getBytes("UTF-8");
        put("default.realm", realm);
        put("unitydb", new byte[] { 1, 2, 3 });
        put("faces/b.png", new byte[] { 9 });
        put("faces/a.png", new byte[] { 8, 7 });
        // This preference file is what the plugin reports as userDefaults.standard.
        page.activity().getSharedPreferences("org.tordanor.app.obmevik_preferences", Context.MODE_PRIVATE)
            .edit().putInt("sessions", 12).commit();

        assertTrue(call("hasLegacyData", "{}").getBoolean("present"));
        JSONObject file = call("readLegacyRealmFile", "{\"name\":\"default.realm\"}");
        assertEquals(Base64.encodeToString(realm, Base64.NO_WRAP), file.getString("base64"));
        // The digest is expected as 64 characters, which is the hex form of a 32-byte SHA-256
        // value.
        assertEquals(64, file.getString("sha256").length());
        assertEquals(realm.length, file.getInt("sizeBytes"));
        assertEquals(3, call("readLegacyRealmFile", "{\"name\":\"unitydb\"}").getInt("sizeBytes"));
        assertEquals(12, call("readLegacySupportData", "{}").getJSONObject("userDefaults").getJSONObject("standard").getInt("sessions"));
        assertTrue(call("readLegacyData", "{}").getJSONObject("keychain").isNull("deviceIdentifier"));
        // a.png is expected first even though b.png was written first, so the listing does not
        // follow write order.
        assertEquals("a.png", call("enumerateLegacyAssets", "{}").getJSONArray("assets").getJSONObject(0).getString("fileName"));
        // Asset bytes come back Base64-encoded and are compared with a fixed literal.
        assertEquals("CAc=", call("readLegacyAssetBytes", "{\"kind\":\"profilePhoto\",\"fileName\":\"a.png\"}").getString("base64"));
        assertFalse(call("readLegacyEasySaveProfile", "{}").getBoolean("present"));

        // Consuming the data sets a boolean in a separate preference file, read here through the
        // plugin's own constants.
        call("markConsumed", "{}");
        assertTrue(page.activity().getSharedPreferences(LegacyDataBridgePlugin.ATLAS_MARKER_PREFS, Context.MODE_PRIVATE)
            .getBoolean(LegacyDataBridgePlugin.ATLAS_CONSUMED_KEY, false));
    }

    /**
     * With nothing planted, every call still resolves. Realm files report null base64 and sha256
     * with size 0, while a missing asset reports empty strings instead of nulls.
     */
    @Test
    public void absentDataHasItsShapes() throws Exception {
        assertFalse(call("hasLegacyData", "{}").getBoolean("present"));
        for (String name : new String[] { "default.realm", "user.realm", "settings.realm" }) {
            JSONObject file = call("readLegacyRealmFile", "{\"name\":\"" + name + "\"}");
            assertEquals(name, file.getString("fileName"));
            assertFalse(file.getBoolean("present"));
            assertTrue(file.isNull("base64") && file.isNull("sha256"));
            assertEquals(0, file.getInt("sizeBytes"));
        }
        JSONObject asset = call("readLegacyAssetBytes", "{\"kind\":\"profilePhoto\",\"fileName\":\"a.png\"}");
        assertEquals("", asset.getString("base64"));
        assertEquals("", asset.getString("sha256"));
        assertFalse(asset.getBoolean("present"));
        assertEquals(0, call("enumerateLegacyAssets", "{}").getJSONArray("assets").length());
    }

    /**
     * Files are planted where a traversal or a nested name would land, so a loose name check would
     * find something to serve.
     */
    @Test
    public void refusesNamesAndPathsOutsideTheLegacyFiles() throws Exception {
        put("default.realm", new byte[] { 1 });
        put("faces/fallback.png", new byte[] { 1 });
        put("faces/photo.jpg", new byte[] { 1 });
        put("faces/sub/a.png", new byte[] { 1 });
        put("a.png", new byte[] { 1 });

        // Realm names outside the allowed set are rejected outright, with success false. This
        // covers a traversal to an allowed file, the empty name and an unlisted name.
        for (String name : new String[] { "../files/default.realm", "", "other.realm" }) {
            JSONObject answer = page.call("{\"pluginId\":\"LegacyDataBridge\",\"methodName\":\"readLegacyRealmFile\",\"options\":{\"name\":\"" + name + "\"}}");
            assertFalse(name, answer.getBoolean("success"));
        }
        // Asset requests with a slash, a backslash, a parent step, a name such as fallback.png or
        // photo.jpg that exists in faces, or an unknown kind resolve with present false instead of
        // failing. The backslash case reaches the plugin as sub\a.png after Java and JSON
        // unescaping.
        for (String asset : new String[] { "{\"kind\":\"profilePhoto\",\"fileName\":\"../a.png\"}",
                "{\"kind\":\"profilePhoto\",\"fileName\":\"sub/a.png\"}", "{\"kind\":\"profilePhoto\",\"fileName\":\"sub\\\\a.png\"}",
                "{\"kind\":\"profilePhoto\",\"fileName\":\"fallback.png\"}", "{\"kind\":\"profilePhoto\",\"fileName\":\"photo.jpg\"}",
                "{\"kind\":\"other\",\"fileName\":\"a.png\"}" }) {
            assertFalse(asset, call("readLegacyAssetBytes", asset).getBoolean("present"));
        }
        // Neither the nested face nor fallback.png nor photo.jpg is listed.
        assertEquals(0, call("enumerateLegacyAssets", "{}").getJSONArray("assets").length());
    }

    @Test
    public void aFaceThatCannotBeReadRejectsItsCall() throws Exception {
        try (RandomAccessFile face = new RandomAccessFile(put("faces/huge.png", new byte[0]), "rw")) {
            // 3L << 30 is 3,221,225,472 bytes. setLength makes the empty file that long without
            // writing data, and reading it is expected to reject the call with a message naming
            // the file.
            face.setLength(3L << 30);
        }
        JSONObject answer = page.call("{\"pluginId\":\"LegacyDataBridge\",\"methodName\":\"readLegacyAssetBytes\",\"options\":{\"kind\":\"profilePhoto\",\"fileName\":\"huge.png\"}}");
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message").contains("huge.png"));
    }

    /**
     * Only the v2.playerprefs suite is percent-decoded. "a%20b+c" becomes "a b c", with '+' read
     * as a space, and a malformed escape such as "100%zz" is kept unchanged. The standard suite
     * keeps "name%20x" and "a%20b" verbatim. String sets become JSON arrays, expected in the order
     * "a b", "zé", and the float comes back as a double.
     */
    @Test
    public void decodesPercentEncodingOnlyInUrlEncodedSuites() throws Exception {
        page.activity().getSharedPreferences("org.tordanor.app.obmevik.v2.playerprefs", Context.MODE_PRIVATE).edit()
            .putString("best%20score", "a%20b+c")
            .putString("bad", "100%zz")
            .putStringSet("words", Set.of("z%C3%A9", "a+b"))
            .putFloat("volume", 0.5f)
            .commit();
        page.activity().getSharedPreferences("org.tordanor.app.obmevik_preferences", Context.MODE_PRIVATE).edit()
            .putString("name%20x", "a%20b").commit();

        JSONObject prefs = call("readLegacySupportData", "{}").getJSONObject("userDefaults");
        JSONObject player = prefs.getJSONObject("playerprefs");
        assertEquals("a b c", player.getString("best score"));
        assertEquals("100%zz", player.getString("bad"));
        assertEquals("a b", player.getJSONArray("words").getString(0));
        assertEquals("zé", player.getJSONArray("words").getString(1));
        assertEquals(0.5, player.getDouble("volume"), 0);
        assertEquals("a%20b", prefs.getJSONObject("standard").getString("name%20x"));
    }

    @Test
    public void rangeReaderServesWindowsOfTheRealmsOnlyWhileArmed() throws Exception {
        // The file is 10 bytes larger than one allowed window. Byte 5 is marked so a read at
        // offset 4 of length 2 returns 0 and 42.
        byte[] realm = new byte[LegacyRealmRangeReader.MAX_RANGE_BYTES + 10];
        realm[5] = 42;
        put("default.realm", realm);
        // Before arming, size answers "-1" and read answers "".
        assertEquals("-1", range("size", "default.realm"));
        assertEquals("", range("read", "default.realm", 0, 4));

        call("setRealmRangeReaderArmed", "{\"armed\":true}");
        assertEquals(String.valueOf(realm.length), range("size", "default.realm"));
        assertEquals(Base64.encodeToString(new byte[] { 0, 42 }, Base64.NO_WRAP), range("read", "default.realm", 4, 2));
        assertEquals(Base64.encodeToString(new byte[10], Base64.NO_WRAP), range("read", "default.realm", realm.length - 10, 10));
        // A read that ends 1 byte past the end of the file is refused rather than shortened. The
        // same holds for lengths over MAX_RANGE_BYTES, negative offsets and zero lengths.
        assertEquals("", range("read", "default.realm", realm.length - 10, 11));
        assertEquals("", range("read", "default.realm", 0, LegacyRealmRangeReader.MAX_RANGE_BYTES + 1));
        assertEquals("", range("read", "default.realm", -1, 2));
        assertEquals("", range("read", "default.realm", 0, 0));
        // unitydb can be read through readLegacyRealmFile but is not served by the range reader,
        // and a traversal to an allowed realm is refused too.
        assertEquals("-1", range("size", "unitydb"));
        assertEquals("-1", range("size", "../files/default.realm"));

        // Leaving out armed disarms the reader again.
        call("setRealmRangeReaderArmed", "{}");
        assertEquals("-1", range("size", "default.realm"));
    }
}
