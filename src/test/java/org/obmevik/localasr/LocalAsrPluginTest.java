/*
 * Robolectric tests for the LocalAsr plugin, driven through Page with calls for loadModel, start,
 * stop, checkVocabulary and related methods. setUp builds a fake model folder with the am, conf
 * and graph directories and a words.txt file. Individual tests add or delete the .fst files and
 * words.txt to change what the loaded model reports. Listeners are registered with page.post
 * before speech starts, and page.await collects the events they receive.
 */
package org.obmevik.localasr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tordanor.app.obmevik.Page;

@RunWith(RobolectricTestRunner.class)
public class LocalAsrPluginTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Page page;
    private File model;

    @Before
    public void start() throws Exception {
        page = Page.start();
        model = folder.newFolder("vosk-model-en");
        for (String part : new String[] { "am", "conf", "graph" }) new File(model, part).mkdir();
        // The tab before "world" checks that the first field is taken even after leading
        // whitespace.
        Files.writeString(new File(model, "graph/words.txt").toPath(), "<eps> 0\nhello 1\n\tworld 2\n");
    }

    private JSONObject call(String method, String options) throws Exception {
        return page.call("{\"pluginId\":\"LocalAsr\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /**
     * The options JSON for loadModel, with the folder path and locale placed in as plain strings.
     */
    private String load(File dir, String locale) {
        return "{\"modelPath\":\"" + dir.getPath() + "\",\"locale\":\"" + locale + "\"}";
    }

    /**
     * Returns the handle that page.await uses to collect the events delivered to this listener.
     */
    private String listen(String event) throws Exception {
        return page.post("{\"pluginId\":\"LocalAsr\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"" + event + "\"}}");
    }

    private static String code(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void loadsAModelChecksWordsAgainstItAndUnloadsIt() throws Exception {
        // Grammar support is reported only when both HCLr.fst and Gr.fst exist. The test at the
        // end of the class checks the case with HCLr.fst alone.
        Files.writeString(new File(model, "graph/HCLr.fst").toPath(), "");
        Files.writeString(new File(model, "graph/Gr.fst").toPath(), "");

        JSONObject loaded = call("loadModel", load(model, "en-US")).getJSONObject("data");
        assertEquals("en-US", loaded.getString("locale"));
        assertTrue(loaded.getBoolean("supportsGrammar"));
        assertEquals("en-US", call("getLoadedModel", "{}").getJSONObject("data").getString("locale"));
        JSONObject vocabulary = call("checkVocabulary", "{\"words\":[\"world\",\"bye\",\"hello\"]}").getJSONObject("data");
        // Known words keep their order in the request: world, then hello.
        assertEquals("[\"world\",\"hello\"]", vocabulary.getJSONArray("known").toString());
        assertEquals("[\"bye\"]", vocabulary.getJSONArray("unknown").toString());
        assertTrue(vocabulary.getBoolean("verified"));

        call("unloadModel", "{}");
        assertTrue(call("getLoadedModel", "{}").getJSONObject("data").isNull("locale"));
        // Once unloaded, vocabulary checks fail with NO_MODEL.
        assertEquals("NO_MODEL", code(call("checkVocabulary", "{\"words\":[]}")));
    }

    @Test
    public void listensForAnUtteranceUntilItsTrailingSilenceAndStopsOnRequest() throws Exception {
        String states = listen("listeningState");
        String levels = listen("audioLevel");
        String results = listen("partialResult");
        call("loadModel", load(model, "en-US"));
        short[] sound = new short[8000];
        // A square wave at ±16384, which is half of full scale (32768), so its RMS level is 0.5.
        // The audioLevel event below asserts that value.
        for (int i = 0; i < sound.length; i++) sound[i] = (short) (i % 2 == 0 ? 16384 : -16384);
        Page.speak(sound);

        assertTrue(call("start", "{\"locale\":\"en-US\",\"grammar\":[\"hello\"],\"endpointTrailingSilenceSec\":0.3}").getBoolean("success"));
        assertEquals("started", page.await(states, 1).get(0).getJSONObject("data").getString("status"));
        assertEquals(0.5, page.await(levels, 1).get(0).getJSONObject("data").getDouble("level"), 0.01);
        JSONObject last = null;
        // Awaits one more partialResult event on each pass until an event with isFinal arrives.
        // The final text is expected to be empty.
        for (int n = 1; last == null || !last.getBoolean("isFinal"); n++) {
            last = page.await(results, n).get(n - 1).getJSONObject("data");
        }
        assertEquals("", last.getString("text"));
        // A final result does not end the session; it keeps listening until stop is called.
        assertTrue(call("isListening", "{}").getJSONObject("data").getBoolean("listening"));

        call("stop", "{}");
        assertEquals("stopped", page.await(states, 2).get(1).getJSONObject("data").getString("status"));
        assertFalse(call("isListening", "{}").getJSONObject("data").getBoolean("listening"));
    }

    @Test
    public void rejectsWhatItCannotLoadOrStart() throws Exception {
        assertEquals("NO_MODEL", code(call("start", "{\"locale\":\"en-US\"}")));
        // A missing modelPath and a missing locale both give MODEL_INVALID. So does a folder that
        // lacks graph.
        assertEquals("MODEL_INVALID", code(call("loadModel", "{\"locale\":\"en-US\"}")));
        assertEquals("MODEL_INVALID", code(call("loadModel", "{\"modelPath\":\"" + model.getPath() + "\"}")));
        File incomplete = folder.newFolder("incomplete");
        new File(incomplete, "am").mkdir();
        new File(incomplete, "conf").mkdir();
        assertEquals("MODEL_INVALID", code(call("loadModel", load(incomplete, "en-US"))));

        call("loadModel", load(model, "en-US"));
        // Locales must match exactly, so "en_us" does not match "en-US". A start call with no
        // locale at all reports NO_MODEL.
        assertEquals("LOCALE_MISMATCH", code(call("start", "{\"locale\":\"en_us\"}")));
        assertEquals("NO_MODEL", code(call("start", "{}")));
        assertFalse(call("isListening", "{}").getJSONObject("data").getBoolean("listening"));
    }

    @Test
    public void grammarSupportAndVocabularyFollowTheModelsFiles() throws Exception {
        Files.writeString(new File(model, "graph/HCLr.fst").toPath(), "");
        assertFalse(call("loadModel", load(model, "en-US")).getJSONObject("data").getBoolean("supportsGrammar"));

        // Without words.txt the vocabulary cannot be checked. Every word, duplicates included, is
        // then reported known, with verified false. Loading again replaces the previous model and
        // its locale.
        new File(model, "graph/words.txt").delete();
        call("loadModel", load(model, "de-DE"));
        JSONObject unverified = call("checkVocabulary", "{\"words\":[\"hallo\",\"hallo\"]}").getJSONObject("data");
        assertEquals("[\"hallo\",\"hallo\"]", unverified.getJSONArray("known").toString());
        assertEquals(0, unverified.getJSONArray("unknown").length());
        assertFalse(unverified.getBoolean("verified"));
        assertEquals("de-DE", call("getLoadedModel", "{}").getJSONObject("data").getString("locale"));
    }
}
