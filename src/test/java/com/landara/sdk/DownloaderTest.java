/*
 * Tests Downloader and FileStorage against HTTP servers. Most tests use the Host on port 8765; one
 * uses a local HttpServer that ignores ranges. The tests cover: a multi-thread download stopped
 * from its own listener and then resumed to an exact copy; a single-thread download that recovers
 * from a broken read; downloadFile blocking and throwing IOException for a missing file; and
 * FileStorage's read, write, compare and delete.
 */
package com.landara.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final String APK = "http://localhost:8765/apk/com.example.test.apk";

    private static byte[] served(String url) throws Exception {
        // Fetches the whole body in one request, as the reference that the download must match.
        return EntityUtils.toByteArray(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
    }

    private static void waitUntilComplete(Downloader downloader) throws Exception {
        // Waits up to 400 rounds of 50 ms, about 20 seconds, then fails if the download is still
        // incomplete.
        for (int i = 0; i < 400 && !downloader.isComplete(); i++) {
            Thread.sleep(50);
        }
        assertTrue(downloader.isComplete());
    }

    @Test
    public void rangesAreJoinedInOrderAndAStoppedDownloadResumes() throws Exception {
        Host.start();
        List<long[]> progress = new CopyOnWriteArrayList<>();
        AtomicBoolean stopOnce = new AtomicBoolean(true);
        // A one-element array lets the listener lambda reach the Downloader that is being built
        // for it.
        Downloader[] holder = new Downloader[1];
        holder[0] = new Downloader(APK, "/dl/test.apk", (total, current, rate) -> {
            progress.add(new long[] { total, current, rate });
            // Stops only once, at the first report that is partway through: some bytes done, but
            // fewer than the total.
            if (current > 0 && current < total && stopOnce.getAndSet(false)) {
                holder[0].stop();
            }
        });
        Downloader downloader = holder[0];
        downloader.start();
        // Five threads are expected for this file from the Host.
        assertEquals(5, downloader.threadCount);
        // Waits up to 200 rounds of 20 ms for the stop to take effect.
        for (int i = 0; i < 200 && downloader.isStarted(); i++) {
            Thread.sleep(20);
        }
        assertFalse(downloader.isComplete());
        // A stopped download leaves partial data behind, so it must not count as downloaded.
        assertFalse(Downloader.isDownloaded(APK, "/dl/test.apk"));

        progress.clear();
        downloader.start();
        waitUntilComplete(downloader);
        // The assertion message treats any report with rate 999 and a current above zero as proof
        // that the second start resumed.
        assertTrue("resumed from the part files", progress.stream().anyMatch(p -> p[2] == 999 && p[1] > 0));
        byte[] expected = served(APK);
        // Gives the last queued progress steps time to arrive before the final one is read.
        Thread.sleep(200);
        long[] last = progress.get(progress.size() - 1);
        assertEquals(expected.length, last[0]);
        assertEquals(expected.length, last[1]);
        assertArrayEquals(expected, Files.readAllBytes(FileStorage.getFile("/dl/test.apk").toPath()));
        assertTrue(Downloader.isDownloaded(APK, "/dl/test.apk"));
        // Only the finished file is left in /dl, so completion removes every helper file the
        // download made there.
        assertEquals(1, FileStorage.getFile("/dl").list().length);

        downloader.stop();
        // Calling stop on a finished download must not leave the calling thread interrupted.
        assertFalse("the caller is not interrupted", Thread.interrupted());
        // A new Downloader for a file that is already complete finishes during start, even with a
        // null listener.
        Downloader again = new Downloader(APK, "/dl/test.apk", null);
        again.start();
        assertTrue(again.isComplete());
        again.stop();
    }

    @Test
    public void aServerWithoutRangesGivesOneWholeDownloadAfterABrokenRead() throws Exception {
        // 1025 random bytes from a fixed seed, so the content is identical on every run.
        byte[] body = new byte[1025];
        new java.util.Random(7).nextBytes(body);
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            // The size request, the range probe, then the thread's first read, which breaks off.
            boolean broken = requests.incrementAndGet() == 3;
            // The third request announces 1025 bytes but gets only 600, so its read breaks off.
            exchange.getResponseBody().write(body, 0, broken ? 600 : body.length);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        server.start();
        try {
            Downloader downloader = new Downloader("http://localhost:" + server.getAddress().getPort() + "/f",
                    "/plain/f.bin", (total, current, rate) -> { });
            downloader.start();
            // A server that ignores ranges leaves a single thread.
            assertEquals(1, downloader.threadCount);
            waitUntilComplete(downloader);
            assertArrayEquals(body, Files.readAllBytes(FileStorage.getFile("/plain/f.bin").toPath()));
            // Four requests: the three described above, plus the retry that fetches the whole
            // body.
            assertEquals(4, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadFileBlocksUntilDoneAndThrowsOnAMissingFile() throws Exception {
        Host.start();
        // Returns only after the file is fully written, so the comparison can follow at once.
        Downloader.downloadFile("http://localhost:8765/files/icon.png", "/icons/a.png");
        assertTrue(FileStorage.filesEqual(new File("stubs/files/icon.png"), FileStorage.getFile("/icons/a.png")));
        try {
            Downloader.downloadFile("http://localhost:8765/files/none.png", "/icons/b.png");
            fail();
        } catch (IOException expected) {
            // A failed downloadFile leaves no file behind.
            assertFalse(FileStorage.fileExists("/icons/b.png"));
        }
        Downloader missing = new Downloader("http://localhost:8765/files/none.png", "/icons/b.png", null);
        // Both starts must throw, which shows that a failed start is tried again instead of being
        // treated as started.
        for (int i = 0; i < 2; i++) {
            try {
                missing.start();
                fail("a failed start is tried again");
            } catch (Exception expected) {
            }
        }
        missing.stop();
    }

    @Test
    public void fileStorageReadsWritesComparesAndDeletes() throws Exception {
        FileStorage.writeFile("/fs/a.txt", "one\ntwo");
        // The second write replaces the first content rather than appending to it.
        FileStorage.writeFile("/fs/a.txt", "three");
        assertEquals("three", FileStorage.readFile("/fs/a.txt"));
        FileStorage.writeFile("/fs/b.txt", "three");
        FileStorage.writeFile("/fs/c.txt", "thre3");
        // filesEqual compares contents: equal text gives true, one changed character gives false,
        // and a missing file gives false.
        assertTrue(FileStorage.filesEqual(FileStorage.getFile("/fs/a.txt"), FileStorage.getFile("/fs/b.txt")));
        assertFalse(FileStorage.filesEqual(FileStorage.getFile("/fs/a.txt"), FileStorage.getFile("/fs/c.txt")));
        assertFalse(FileStorage.filesEqual(FileStorage.getFile("/fs/a.txt"), FileStorage.getFile("/fs/none")));
        FileStorage.deleteFile("/fs/a.txt");
        assertFalse(FileStorage.fileExists("/fs/a.txt"));
        // readFile returns null for a file that is not there.
        assertNull(FileStorage.readFile("/fs/a.txt"));
    }
}
