// The start: the app under Robolectric, with this console in place of its web page (see Page).
// Each line read is one thing the page or Android does:
//   {"pluginId":"DiskSpace","methodName":"getFreeBytes","options":{}}   a Capacitor call
//   {"interface":"SBLegacyRealmRange","method":"size","args":["default.realm"]}   a JavaScript interface
//   !trimMemory <level>   !lowMemory   !rendererGone   !wait <ms>   what Android does to the activity
//   !loadUrl <url>   the page navigating
//   !speak <seconds> <amplitude>   a 440 Hz tone said into the microphone
//   !tap <label>   !back   the person holding the phone: a tap on what Compose shows, the back key
//   !file <path on this machine> <path under filesDir>   !pref <suite> <key> <value>   the earlier
//   app's data on the phone
// and every script that the bridge sends to the page is printed. At the end of input it waits,
// 30 s at most, for the calls that have no answer yet (listeners aside).
package org.tordanor.app.obmevik;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageConsole {

    private static final String END = new String("end of input");

    @Test
    public void run() throws Exception {
        Page.onScript = System.out::println;
        Page page = Page.start();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.out.println("input: " + e);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        List<String> callbackIds = new ArrayList<>();
        for (String line; (line = lines.poll(5, TimeUnit.MILLISECONDS)) != END; ) {
            page.pump();
            if (line == null || line.isBlank()) continue;
            try {
                if (line.startsWith("!")) {
                    android(page, line.substring(1).trim().split("\\s+"));
                    continue;
                }
                JSONObject call = new JSONObject(line);
                if (call.has("interface")) {
                    callInterface(page, call);
                } else if (call.optString("methodName").equals("addListener")) {
                    page.post(line);
                } else {
                    callbackIds.add(page.post(line));
                }
            } catch (Exception e) {
                System.out.println("refused " + line + ": " + e);
            }
        }
        for (String callbackId : callbackIds) {
            try {
                page.await(callbackId, 1);
            } catch (AssertionError e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private static void android(Page page, String[] words) throws Exception {
        switch (words[0]) {
            case "trimMemory": page.activity().onTrimMemory(Integer.parseInt(words[1])); break;
            case "lowMemory": page.activity().onLowMemory(); break;
            case "rendererGone": page.rendererGone(); break;
            case "speak":
                short[] tone = new short[(int) (Double.parseDouble(words[1]) * 16000)];
                for (int i = 0; i < tone.length; i++) {
                    tone[i] = (short) (Integer.parseInt(words[2]) * Math.sin(2 * Math.PI * 440 * i / 16000));
                }
                Page.speak(tone);
                break;
            case "tap":
                String label = String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length));
                View content = page.activity().findViewById(android.R.id.content);
                if (!Screen.tap(content, label)) System.out.println("nothing to tap: " + Screen.labels(content));
                break;
            case "back": page.activity().getOnBackPressedDispatcher().onBackPressed(); break;
            case "loadUrl": page.webView().loadUrl(words[1]); break;
            case "file":
                File dest = new File(page.activity().getFilesDir(), words[2]);
                dest.getParentFile().mkdirs();
                Files.copy(Paths.get(words[1]), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                break;
            case "pref":
                page.activity().getSharedPreferences(words[1], Context.MODE_PRIVATE).edit().putString(words[2], words[3]).commit();
                break;
            case "wait":
                for (long until = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < until; ) {
                    Thread.sleep(5);
                    page.pump();
                }
                break;
            default: throw new IllegalArgumentException("unknown " + words[0]);
        }
        page.pump();
        System.out.println("url: " + page.webView().getUrl());
    }

    private static void callInterface(Page page, JSONObject call) throws Exception {
        Object target = page.javascriptInterface(call.getString("interface"));
        JSONArray args = call.optJSONArray("args");
        for (Method method : target.getClass().getMethods()) {
            int count = args == null ? 0 : args.length();
            if (!method.getName().equals(call.getString("method")) || method.getParameterCount() != count
                || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = method.getParameterTypes()[i] == int.class ? args.getInt(i) : args.get(i);
            }
            System.out.println(call.getString("interface") + "." + method.getName() + " -> "
                + JSONObject.quote(String.valueOf(method.invoke(target, values))));
            return;
        }
        throw new IllegalArgumentException("no such method");
    }
}
