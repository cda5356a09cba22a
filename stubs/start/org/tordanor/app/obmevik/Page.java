// Stand-in for the app's web page, on a host whose WebView runs no JavaScript: Robolectric stands
// in for the phone, and this class for the page. It starts MainActivity as a phone has it (a System
// WebView package, the real figures of the volume under filesDir, a clock that counts from a boot
// long before, a microphone), posts Capacitor calls to the bridge's androidBridge as the page
// does, and hands on every script that the bridge sends to the page. It runs no script, so it
// answers each script's value as null, as a WebView does for an undefined value; nothing in it
// answers for a plugin.
package org.tordanor.app.obmevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.io.File;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class Page {

    /** Every script that a WebView evaluated, in order. */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    public static Consumer<String> onScript = script -> {};

    /** Registered in robolectric.properties: records what the bridge sends to the page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        public static Boolean webContentsDebuggingEnabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            webContentsDebuggingEnabled = enabled;
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            onScript.accept(script);
            super.evaluateJavascript(script, callback);
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
    }

    /** What is said into the phone's microphone and not yet heard. */
    private static final Deque<Short> microphone = new ArrayDeque<>();

    private MainActivity activity;
    private long clockSyncedAt = System.currentTimeMillis();
    private int lastCallbackId = 0;

    private Page() {}

    public static Page start() {
        scripts.clear();
        PageWebView.webContentsDebuggingEnabled = null;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        File files = app.getFilesDir();
        ShadowStatFs.registerStats(files, blocks(files.getTotalSpace()), blocks(files.getFreeSpace()),
            blocks(files.getUsableSpace()));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
            Long.toHexString(new SecureRandom().nextLong()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        synchronized (microphone) {
            microphone.clear();
        }

        Page page = new Page();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity created, Bundle state) {
                if (created instanceof MainActivity) page.activity = (MainActivity) created;
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        page.pump();
        return page;
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** Says 16-bit PCM samples into the phone's microphone, which hears silence when nothing is said. */
    public static void speak(short[] samples) {
        synchronized (microphone) {
            for (short sample : samples) microphone.add(sample);
        }
    }

    /**
     * Registered in robolectric.properties: the phone's microphone, 16-bit PCM, with a 40 ms minimum
     * buffer and the buffer that was asked for. It gives what was said into it at the pace at which
     * it hears it.
     */
    @Implements(AudioRecord.class)
    public static class PageMicrophone {
        @RealObject private AudioRecord record;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Gives a fixed 40 ms of 16-bit samples, for example 16000 / 25 * 1 * 2 = 1280 bytes
            // at 16 kHz mono. On a phone this minimum comes from the device's audio hardware.
            return sampleRate / 25 * channelCount * 2;
        }

        @Implementation
        protected int getBufferSizeInFrames() {
            return ReflectionHelpers.<Integer>getField(record, "mNativeBufferSizeInBytes") / (2 * record.getChannelCount());
        }

        @Implementation
        protected int native_read_in_short_array(short[] buffer, int offset, int size, boolean blocking) {
            try {
                // Every read sleeps for the time its samples take, for example 1600 samples at 16
                // kHz mono is 100 ms, and fills the whole buffer, padding with zeros. blocking is
                // ignored, whereas a real non-blocking read returns only what is buffered.
                Thread.sleep(size * 1000L / (record.getSampleRate() * record.getChannelCount()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (microphone) {
                for (int i = 0; i < size; i++) {
                    Short sample = microphone.poll();
                    buffer[offset + i] = sample == null ? 0 : sample;
                }
            }
            return size;
        }
    }

    /** The MainActivity on screen: a recreated one replaces the one that started. */
    public MainActivity activity() {
        return activity;
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }

    public Object javascriptInterface(String name) {
        return shadowOf(webView()).getJavascriptInterface(name);
    }

    /** What the WebView does when its renderer dies: it tells its client, then the app runs on. */
    public void rendererGone() {
        activity.getBridge().getWebViewClient().onRenderProcessGone(webView(), new RenderProcessGoneDetail() {
            // didCrash is always true here. On a phone it is false when the system killed the
            // renderer to reclaim memory.
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        pump();
    }

    /** Posts a call as the page does, `{pluginId, methodName, options}`, and gives its callbackId. */
    public String post(String json) throws Exception {
        JSONObject call = new JSONObject(json);
        if (!call.has("callbackId")) call.put("callbackId", String.valueOf(++lastCallbackId));
        Object androidBridge = javascriptInterface("androidBridge");
        androidBridge.getClass().getMethod("postMessage", String.class).invoke(androidBridge, call.toString());
        return call.getString("callbackId");
    }

    /** Posts a call and waits for its first answer. */
    public JSONObject call(String json) throws Exception {
        return await(post(json), 1).get(0);
    }

    /** Waits, 30 s at most, until the bridge has answered a call count times, and gives those answers. */
    public List<JSONObject> await(String callbackId, int count) throws Exception {
        long giveUpAt = System.currentTimeMillis() + 30_000;
        List<JSONObject> answers = answers(callbackId);
        while (answers.size() < count && System.currentTimeMillis() < giveUpAt) {
            Thread.sleep(5);
            pump();
            answers = answers(callbackId);
        }
        if (answers.size() < count) throw new AssertionError("no answer to call " + callbackId);
        return answers.subList(0, count);
    }

    public List<JSONObject> answers(String callbackId) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String script : scripts) {
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            if (callbackId.equals(answer.optString("callbackId"))) answers.add(answer);
        }
        return answers;
    }

    /** Runs what is due on the app's loopers, its clock kept in step with this machine's. */
    public void pump() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockSyncedAt));
        clockSyncedAt = now;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
