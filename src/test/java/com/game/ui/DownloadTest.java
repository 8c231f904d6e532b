/*
 * Robolectric tests of JsbInterface's download and unzip calls against a local HTTP server,
 * checking both the event messages sent to the scripts and the files left on disk. Before each
 * test a server starts with three paths, /file, /slow and /missing, serving one fixed 100000-byte
 * body, and a fresh activity is created. Download events are read back per id by parsing every
 * script with downloadEvents.
 */
package com.game.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cocos.game.JsbInterface;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled from seed 7, so every run serves the same bytes and saved files can be compared with
     * assertArrayEquals.
     */
    private final byte[] body = new byte[100_000];
    /**
     * Counts hits on /missing, so the retry test can check how many requests were made.
     */
    private final AtomicInteger missingRequests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            // A known length sends Content-Length 100000, so the downloader's totalSize can equal
            // body.length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // 20 chunks, 100 ms apart.
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 20; i++) {
                    // 20 slices of 5000 bytes make the whole 100000, over about two seconds, which
                    // leaves time to abort mid-transfer.
                    out.write(body, i * 5000, 5000);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.createContext("/missing", exchange -> {
            missingRequests.incrementAndGet();
            // -1 sends no body, so every try at this path fails.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The activity's onCreate passes it to JsbInterface.init, which must happen before any
        // JsbInterface call below.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadSendsStartProgressAndDoneAndSavesFile() throws Exception {
        File target = new File(folder.getRoot(), "packs/a.bin");
        // Aborting an id that was never created must not disturb the download that follows.
        JsbInterface.downloadAbort("a");
        // Arguments follow DownloadCreateDownloadArgs: id, url, file, a 5000 ms timeout, priority
        // 0, no retries and no interval.
        JsbInterface.createDownload("a", base + "/file", target.getPath(), 5000, 0, 0, 0);
        JsbInterface.startDownload("a");

        Scripts.await("\"state\":4", 1);
        List<JsonObject> events = downloadEvents("a");
        // Expected order: state 1 first, progress at state 3 ending at 100000 of 100000, and state
        // 4 with status 200 last.
        assertEquals(1, events.get(0).get("state").getAsInt());
        JsonObject last = events.get(events.size() - 1);
        assertEquals(4, last.get("state").getAsInt());
        assertEquals(200, last.get("status").getAsInt());
        JsonObject progress = events.get(events.size() - 2);
        assertEquals(3, progress.get("state").getAsInt());
        assertEquals(body.length, progress.get("downloadedSize").getAsInt());
        assertEquals(body.length, progress.get("totalSize").getAsInt());
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingFileFailsAfterRetries() throws Exception {
        File target = new File(folder.getRoot(), "b.bin");
        // retry 2 with a 10 ms gap means one try plus two retries, so /missing must be hit three
        // times before the final event.
        JsbInterface.createDownload("b", base + "/missing", target.getPath(), 5000, 0, 2, 10);
        JsbInterface.startDownload("b");

        Scripts.await("\"state\":4", 1);
        JsonObject last = downloadEvents("b").get(downloadEvents("b").size() - 1);
        // Status 0 on the final state 4 marks failure.
        assertEquals(0, last.get("status").getAsInt());
        assertEquals(3, missingRequests.get());
        // A failed transfer must leave no file at the target.
        assertFalse(target.exists());
    }

    @Test
    public void abortStopsTransferAndResumeCompletesIt() throws Exception {
        File target = new File(folder.getRoot(), "c.bin");
        JsbInterface.createDownload("c", base + "/slow", target.getPath(), 5000, 0, 0, 0);
        JsbInterface.startDownload("c");
        // Waits for the first progress event so that the abort lands while /slow is still sending.
        Scripts.await("\"state\":3", 1);

        JsbInterface.downloadAbort("c");
        // Checked with no wait, so the state 5 event must already be the last one when
        // downloadAbort returns, and no partial file may remain.
        assertEquals(5, downloadEvents("c").get(downloadEvents("c").size() - 1).get("state").getAsInt());
        assertFalse(target.exists());

        // Resume must carry the same id on to completion, with status 200 and the whole body on
        // disk.
        JsbInterface.downloadResume("c");
        Scripts.await("\"state\":4", 1);
        assertEquals(200, downloadEvents("c").get(downloadEvents("c").size() - 1).get("status").getAsInt());
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadFileSavesFileOrReportsFailure() throws Exception {
        File target = new File(folder.getRoot(), "d/file.bin");
        JsbInterface.downloadFile(base + "/file", target.getPath());
        // DownloadFile events carry no id, so each call's reply is told apart only by its position
        // among the matching scripts.
        assertTrue(Scripts.await("DownloadFile", 1).get(0).contains("\"state\":4,\"status\":200"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));

        JsbInterface.downloadFile(base + "/missing", new File(folder.getRoot(), "e.bin").getPath());
        assertTrue(Scripts.await("DownloadFile", 2).get(1).contains("\"state\":4,\"status\":0"));
    }

    @Test
    public void zipDecompressWritesEntriesOrFails() throws Exception {
        File zip = folder.newFile("pack.zip");
        // The archive holds a folder entry, a file inside it and an empty folder, so folder
        // creation and file writing are both exercised.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/"));
            out.putNextEntry(new ZipEntry("assets/a.txt"));
            out.write("alpha".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("empty/"));
        }
        File target = new File(folder.getRoot(), "out");

        JsbInterface.zipDecompress("z1", zip.getPath(), target.getPath());
        assertTrue(Scripts.await("\"z1\"", 1).get(0).contains("{\"class\":\"Zip\",\"function\":\"decompress\",\"args\":{\"id\":\"z1\",\"status\":\"suc\"}}"));
        assertEquals("alpha", new String(Files.readAllBytes(new File(target, "assets/a.txt").toPath()), StandardCharsets.UTF_8));
        // empty/ exists only as an entry, yet its folder must still appear on disk.
        assertTrue(new File(target, "empty").isDirectory());

        // A missing archive must be answered with status fail under its own id.
        JsbInterface.zipDecompress("z2", new File(folder.getRoot(), "none.zip").getPath(), target.getPath());
        assertTrue(Scripts.await("\"z2\"", 1).get(0).contains("\"status\":\"fail\""));
    }

    /**
     * Parses every script from Scripts.all and keeps the args of Download messages with this id,
     * in the order the scripts are returned.
     */
    private static List<JsonObject> downloadEvents(String id) {
        List<JsonObject> events = new ArrayList<>();
        for (String script : Scripts.all()) {
            JsonObject message = JsonParser.parseString(DeviceCallsTest.strip(script)).getAsJsonObject();
            JsonObject args = message.getAsJsonObject("args");
            if (message.get("class").getAsString().equals("Download") && args.get("id").getAsString().equals(id)) {
                events.add(args);
            }
        }
        return events;
    }
}
