/*
 * Plain JUnit tests of HttpUtils against two local servers started once for the class. The
 * AdServer on a free port gives a gzipped reply, and an HttpServer with a single handler picks its
 * reply from words in the path. "meta", "header", "deflate", "raw", "slow" and "fail" combine
 * freely, and paths starting with "/post" echo the body back. Every posted body lands in posted,
 * so a test can see what arrived even when HttpUtils returns null.
 */
package com.landara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.landara.stubs.AdServer;
import com.sun.net.httpserver.HttpServer;

public class HttpUtilsTest {
    private static HttpServer standIn;
    private static HttpServer server;
    /**
     * Shared by all tests and filled from the server's threads; a blocking poll waits for an async
     * post.
     */
    private static final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
    /**
     * The charset is named only in the meta tag. "/meta" sends these bytes as GBK with no
     * Content-Type, so the client has to read the charset from the markup.
     */
    private static final String TEXT = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\">"
            + "</head><body>价格 5 元</body></html>";

    @BeforeClass
    public static void servers() throws Exception {
        // The report log is a throwaway file that nothing here reads.
        standIn = AdServer.start(0, new File("stubs"), File.createTempFile("reports", ".log"));
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.startsWith("/post")) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                posted.add(text);
                body = ("got " + text).getBytes(StandardCharsets.UTF_8);
            } else {
                // Other paths send "café" as UTF-8, where é takes two bytes, so a client that
                // decodes with another charset fails the check.
                String charset = path.contains("meta") ? "GBK" : "UTF-8";
                body = path.contains("meta") ? TEXT.getBytes(charset) : "caf\u00e9".getBytes(charset);
                // Only a path with "header" names its charset in the reply.
                if (path.contains("header")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset);
                }
                if (path.contains("deflate")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The nowrap flag follows "raw". True writes bare deflate data, and false
                    // writes the zlib format with header and checksum; both go out labelled
                    // "deflate".
                    try (DeflaterOutputStream deflater = new DeflaterOutputStream(out,
                            new Deflater(Deflater.DEFAULT_COMPRESSION, path.contains("raw")))) {
                        deflater.write(body);
                    }
                    body = out.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "deflate");
                }
                // The delay comes before the headers are sent, so the client receives nothing for
                // 1 s.
                if (path.contains("slow")) {
                    sleep(1000);
                }
            }
            // A "fail" path still sends its body, but with status 500.
            exchange.sendResponseHeaders(path.contains("fail") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        standIn.stop(0);
        server.stop(0);
    }

    private static String url(HttpServer s, String path) {
        return "http://localhost:" + s.getAddress().getPort() + path;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void getDecodesGzipFromTheStandIn() {
        String body = HttpUtils.getWithTimeout(url(standIn, "/config"), 5000);
        assertEquals("{\"enabled\":true}", body);
    }

    @Test
    public void getInflatesZlibAndRawDeflate() {
        assertEquals("caf\u00e9", HttpUtils.getWithTimeout(url(server, "/deflate/header"), 5000));
        assertEquals("caf\u00e9", HttpUtils.getWithTimeout(url(server, "/deflate/raw/header"), 5000));
    }

    @Test
    public void getTakesTheCharsetFromHeaderOrMeta() {
        assertEquals("caf\u00e9", HttpUtils.getWithTimeout(url(server, "/header"), 5000));
        assertTrue(HttpUtils.getWithTimeout(url(server, "/meta"), 5000).contains("价格 5 元"));
    }

    @Test
    public void getGivesNullOnTimeoutAndLeavesNoThread() {
        // Counts threads with the "pool-" name prefix that Executors' default thread factory
        // gives. After the 500 ms timeout, the loop allows up to 100 × 50 ms = 5 s for the count
        // to fall back to where it began.
        long before = poolThreads();
        assertNull(HttpUtils.getWithTimeout(url(server, "/slow"), 500));
        for (int i = 0; i < 100 && poolThreads() > before; i++) {
            sleep(50);
        }
        assertEquals(before, poolThreads());
    }

    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void postGivesTheBodyBelowStatus300() throws Exception {
        // Status 200 gives the echoed body, while 500 gives null even though the server still
        // received "b=2". postAsync returns at once, so the poll waits up to 5 s for its body.
        assertEquals("got a=1", HttpUtils.post(url(server, "/post"), "a=1".getBytes()));
        // Clears "a=1" so that the next poll sees only the body of the failing post.
        posted.clear();
        assertNull(HttpUtils.post(url(server, "/post/fail"), "b=2".getBytes()));
        assertEquals("b=2", posted.poll(5, TimeUnit.SECONDS));
        HttpUtils.postAsync(url(server, "/post"), "c=3".getBytes());
        assertEquals("c=3", posted.poll(5, TimeUnit.SECONDS));
    }
}
