/*
 * Robolectric tests for the PackDownloader plugin and its PackDownloadEngine. They run against a
 * loopback HTTP server with two endpoints: /pack sends a 1,300,000-byte body at once, and /stalls
 * sends 600,000 bytes and then trickles the rest until the release latch opens. Downloads are
 * posted through Page and their single outcome is awaited. The tests cover progress reporting,
 * argument and path checks, removal of the file on failure or cancel, and a restart under the same
 * id while the cancelled worker is still running.
 */
package org.obmevik.packdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tordanor.app.obmevik.Page;

@RunWith(RobolectricTestRunner.class)
public class PackDownloaderTest {

    private final byte[] pack = new byte[1_300_000];
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Page page;

    @Before
    public void start() throws Exception {
        // Each byte is its index truncated to a byte, so misplaced chunks would show up in the
        // content comparison.
        for (int i = 0; i < pack.length; i++) pack[i] = (byte) i;
        // Port 0 lets the system pick a free loopback port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pack", exchange -> {
            exchange.sendResponseHeaders(200, pack.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pack);
            }
        });
        server.createContext("/stalls", exchange -> {
            exchange.sendResponseHeaders(200, pack.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pack, 0, 600_000);
                // After the first 600,000 bytes, 1000 bytes are sent every 10 ms until release
                // opens. The remaining 700 chunks would take about 7 s. Write errors after the
                // client cancels are swallowed.
                for (int at = 600_000; at < pack.length && !release.await(10, TimeUnit.MILLISECONDS); at += 1000) {
                    out.write(pack, at, 1000);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        page = Page.start();
    }

    @After
    public void stop() {
        // Opening the latch ends any stalled response before the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Posts a download and returns the handle whose single event is the outcome.
     */
    private String download(String url, String path, String id) throws Exception {
        return page.post("{\"pluginId\":\"PackDownloader\",\"methodName\":\"download\",\"options\":{\"url\":\"" + url
            + "\",\"path\":\"" + path + "\",\"downloadId\":\"" + id + "\"}}");
    }

    private File file(String path) {
        return new File(page.activity().getFilesDir(), path);
    }

    @Test
    public void downloadsAPackUnderFilesDirWithProgress() throws Exception {
        String events = page.post("{\"pluginId\":\"PackDownloader\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"progress\"}}");

        JSONObject answer = page.await(download(base + "/pack", "packs/en/pack.bin", "en"), 1).get(0);

        assertEquals(pack.length, answer.getJSONObject("data").getLong("bytes"));
        assertArrayEquals(pack, Files.readAllBytes(file("packs/en/pack.bin").toPath()));
        // Progress arrives every 524,288 bytes plus once at the end. For 1,300,000 bytes that
        // gives events at 524,288, 1,048,576 and 1,300,000, so three in all.
        List<JSONObject> progress = page.await(events, 3);
        assertEquals(524_288, progress.get(0).getJSONObject("data").getLong("bytes"));
        JSONObject last = progress.get(2).getJSONObject("data");
        assertEquals("en", last.getString("downloadId"));
        assertEquals(pack.length, last.getLong("bytes"));
        assertEquals(pack.length, last.getLong("contentLength"));
    }

    @Test
    public void rejectsBadArgumentsAndPathsWithTheirCodes() throws Exception {
        // Each case lacks one argument or escapes the files directory. The last path normalizes to
        // a sibling directory named files2, whose name begins with files.
        String[][] cases = {
            { "{\"path\":\"a.bin\",\"downloadId\":\"a\"}", "INVALID_URL" },
            { "{\"url\":\"" + base + "/pack\",\"downloadId\":\"a\"}", "INVALID_PATH" },
            { "{\"url\":\"" + base + "/pack\",\"path\":\"a.bin\"}", "INVALID_ID" },
            { "{\"url\":\"" + base + "/pack\",\"path\":\"a.bin\",\"downloadId\":\"a\",\"directory\":\"CACHE\"}", "INVALID_DIRECTORY" },
            { "{\"url\":\"" + base + "/pack\",\"path\":\"../a.bin\",\"downloadId\":\"a\"}", "INVALID_PATH" },
            { "{\"url\":\"" + base + "/pack\",\"path\":\"x/../../files2/a.bin\",\"downloadId\":\"a\"}", "INVALID_PATH" },
        };
        for (String[] c : cases) {
            JSONObject answer = page.call("{\"pluginId\":\"PackDownloader\",\"methodName\":\"download\",\"options\":" + c[0] + "}");
            assertFalse(c[0], answer.getBoolean("success"));
            assertEquals(c[0], c[1], answer.getJSONObject("error").getString("code"));
        }
        // Cancel without a downloadId is rejected with INVALID_ID.
        JSONObject cancel = page.call("{\"pluginId\":\"PackDownloader\",\"methodName\":\"cancel\",\"options\":{}}");
        assertEquals("INVALID_ID", cancel.getJSONObject("error").getString("code"));
    }

    @Test
    public void failuresLeaveNoFileBehind() throws Exception {
        // A file already at the destination is removed when the download fails with an HTTP error.
        Files.write(file("old.bin").toPath(), new byte[] { 1 });
        JSONObject missing = page.await(download(base + "/missing", "old.bin", "a"), 1).get(0);
        assertEquals("HTTP_ERROR", missing.getJSONObject("error").getString("code"));
        assertFalse(file("old.bin").exists());

        int closedPort;
        // Binding port 0 and closing the socket at once gives a local port with no listener, so
        // connecting is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Files.write(file("c.bin").toPath(), new byte[] { 1 });
        JSONObject refused = page.await(download("http://127.0.0.1:" + closedPort + "/pack", "c.bin", "c"), 1).get(0);
        assertEquals("NETWORK_ERROR", refused.getJSONObject("error").getString("code"));
        assertFalse(file("c.bin").exists());
    }

    @Test
    public void cancelStopsTheTransferAndRemovesThePartialFile() throws Exception {
        String events = page.post("{\"pluginId\":\"PackDownloader\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"progress\"}}");
        String download = download(base + "/stalls", "stalls.bin", "s");
        // The first progress event comes at 524,288 bytes, inside the 600,000 sent at once. The
        // partial file therefore exists while the stall holds the transfer open.
        page.await(events, 1);
        assertTrue(file("stalls.bin").exists());

        String cancel = "{\"pluginId\":\"PackDownloader\",\"methodName\":\"cancel\",\"options\":{\"downloadId\":\"s\"}}";
        assertTrue(page.call(cancel).getJSONObject("data").getBoolean("cancelled"));
        JSONObject answer = page.await(download, 1).get(0);

        assertEquals("CANCELLED", answer.getJSONObject("error").getString("code"));
        assertFalse(file("stalls.bin").exists());
        // A second cancel reports false because the id is no longer active.
        assertFalse(page.call(cancel).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void aCancelledTransferLeavesARestartUnderTheSameIdItsFileAndItsCancel() throws Exception {
        AtomicBoolean firstProgress = new AtomicBoolean(true);
        CountDownLatch oldWorkerHeld = new CountDownLatch(1);
        CountDownLatch restartWrote = new CountDownLatch(1);
        CountDownLatch resumeOldWorker = new CountDownLatch(1);
        // The progress callback blocks the first worker on its first report until resumeOldWorker
        // opens. Any later report counts down restartWrote, and while the old worker is held only
        // the restart can make one.
        PackDownloadEngine engine = new PackDownloadEngine(30_000, 60_000, 512 * 1024, (id, bytes, length) -> {
            if (firstProgress.getAndSet(false)) {
                oldWorkerHeld.countDown();
                try {
                    resumeOldWorker.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            } else {
                restartWrote.countDown();
            }
            return Unit.INSTANCE;
        });
        LinkedBlockingQueue<PackDownloadEngine.Outcome> old = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<PackDownloadEngine.Outcome> restart = new LinkedBlockingQueue<>();
        File destination = file("same.bin");

        // Sequence: hold the old worker inside progress, cancel "s", start a new download with the
        // same id and file, wait for it to report, then let the old worker resume.
        engine.download(base + "/stalls", destination, "s", outcome -> { old.add(outcome); return Unit.INSTANCE; });
        assertTrue(oldWorkerHeld.await(10, TimeUnit.SECONDS));
        assertTrue(engine.cancel("s"));
        engine.download(base + "/stalls", destination, "s", outcome -> { restart.add(outcome); return Unit.INSTANCE; });
        assertTrue(restartWrote.await(10, TimeUnit.SECONDS));
        resumeOldWorker.countDown();

        assertEquals(PackDownloadEngine.Outcome.Cancelled.INSTANCE, old.poll(10, TimeUnit.SECONDS));
        // The old worker's Cancelled outcome must not delete the restart's file, which already
        // holds at least one progress step of data.
        assertTrue(destination.length() >= 524_288);
        // The cancel now reaches the restart, and its own Cancelled outcome removes the file.
        assertTrue(engine.cancel("s"));
        assertEquals(PackDownloadEngine.Outcome.Cancelled.INSTANCE, restart.poll(10, TimeUnit.SECONDS));
        assertFalse(destination.exists());
    }
}
