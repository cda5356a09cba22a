package org.tordanor.app.obmevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThePluginsOfItsListAndAnswersThePage() throws Exception {
        Page page = Page.start();
        MainActivity activity = page.activity();
        JSONArray plugins = new JSONArray(new String(
            activity.getAssets().open("capacitor.plugins.json").readAllBytes(), "UTF-8"));
        for (int i = 0; i < plugins.length(); i++) {
            String classpath = plugins.getJSONObject(i).getString("classpath");
            String name = Class.forName(classpath).getAnnotation(com.getcapacitor.annotation.CapacitorPlugin.class).name();
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }

        JSONObject answer = page.call("{\"pluginId\":\"DiskSpace\",\"methodName\":\"getFreeBytes\",\"options\":{}}");

        assertEquals(true, answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getLong("freeBytes") > 0);
    }
}
