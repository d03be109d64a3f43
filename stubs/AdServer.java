/*
 * Stand-in for the ad server that the SDK talks to, which can't be had here. A small HTTP server on
 * this machine (JDK only) that does the server's work from the files beside it:
 * GET /config and GET /offers answer from offers.json (gzipped when the request accepts gzip),
 * POST /report appends each report to a log file, GET /files/NAME serves a file of files/ and
 * GET /apk/PACKAGE.apk a made-up APK for the offer, both with byte ranges.
 * Start: java stubs/AdServer.java PORT [DIR] [LOG]
 */
package com.landara.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AdServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Map<String, byte[]> apks = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 1 ? args[1] : "stubs");
        File log = new File(args.length > 2 ? args[2] : "stubs/reports.log");
        start(Integer.parseInt(args[0]), dir, log);
        System.out.println("stand-in ad server on port " + args[0] + ", reports in " + log);
    }

    public static HttpServer start(int port, File dir, File log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/config", exchange -> {
            Matcher m = Pattern.compile("\"enabled\"\\s*:\\s*(true|false)").matcher(offers(dir, exchange));
            sendJson(exchange, "{\"enabled\":" + (m.find() && Boolean.parseBoolean(m.group(1))) + "}");
        });
        server.createContext("/offers", exchange -> {
            String text = offers(dir, exchange);
            int start = text.indexOf('[', text.indexOf("\"offers\""));
            sendJson(exchange, text.substring(start, text.lastIndexOf(']') + 1));
        });
        server.createContext("/report", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (AdServer.class) {
                Files.write(log.toPath(), (new String(body, StandardCharsets.UTF_8) + "\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            File file = new File(dir, "files/" + new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                sendRange(exchange, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/apk/", exchange -> sendRange(exchange,
                apks.computeIfAbsent(new File(exchange.getRequestURI().getPath()).getName(), AdServer::makeApk)));
        server.start();
        return server;
    }

    /** offers.json, its "{server}" standing for this server's address as the client reached it. */
    private static String offers(File dir, HttpExchange exchange) throws IOException {
        String text = new String(Files.readAllBytes(new File(dir, "offers.json").toPath()), StandardCharsets.UTF_8);
        return text.replace("{server}", "http://" + exchange.getRequestHeaders().getFirst("Host"));
    }

    /** A zip of some hundreds of KB standing for an APK, the same bytes for the same name. */
    private static byte[] makeApk(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.setLevel(0);
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(("<manifest package=\"" + name + "\"/>").getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("classes.dex"));
                byte[] filler = new byte[400 * 1024 + name.length()];
                new Random(name.hashCode()).nextBytes(filler);
                zip.write(filler);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            body = zipped.toByteArray();
        }
        send(exchange, 200, body);
    }

    /** The whole body with 200, or the asked bytes with 206 when a Range header asks for them. */
    private static void sendRange(HttpExchange exchange, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(exchange, 200, body);
            return;
        }
        int from;
        int to;
        if (m.group(1).isEmpty()) {
            from = Math.max(0, body.length - Integer.parseInt(m.group(2)));
            to = body.length - 1;
        } else {
            from = Integer.parseInt(m.group(1));
            to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(m.group(2)), body.length - 1);
        }
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(body, from, part, 0, part.length);
        send(exchange, 206, part);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } catch (IOException e) {
            // the client went away, as a stopped download does
        } finally {
            exchange.close();
        }
    }
}
