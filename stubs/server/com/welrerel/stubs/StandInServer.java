package com.welrerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in, on localhost, for the internet radio host and the file host that the shipped playlist
 * names (JDK only). It serves:
 * GET /files/NAME from stubs/www/ (relative to the working directory, the project root);
 * GET /slow/files/NAME, the same bytes in small timed chunks (for cancel tests);
 * GET /live, a never-ending WAV test tone (8 kHz mono 16-bit) that counts its listeners;
 * GET /7.html, the SHOUTcast v1 listener page "current,status,peak,max,unique,bitrate,title"
 * computed from those counts. Tests and the launcher start it in-process with start(port);
 * main starts it alone (port 8765 unless given).
 */
public final class StandInServer {
    public static final int PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    public static final String STREAM_TITLE = "Stand-in Radio - Test Tone";
    private static final int RATE = 8000;
    private static final Path WWW = Paths.get("stubs", "www").toAbsolutePath().normalize();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean stopped;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/files/", exchange -> serveFile(exchange, "/files/", false));
        server.createContext("/slow/files/", exchange -> serveFile(exchange, "/slow/files/", true));
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveListenerPage);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Stand-in server on http://localhost:" + port + "/ (Ctrl-C stops it)");
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange, String prefix, boolean slow) throws IOException {
        Path file = WWW.resolve(exchange.getRequestURI().getPath().substring(prefix.length())).normalize();
        if (!file.startsWith(WWW) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        // The slow path sends at most about 40 chunks 50 ms apart, so it ends within about 2 s.
        int chunk = slow ? Math.max(1024, body.length / 40) : Math.max(1, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < body.length && !stopped; i += chunk) {
                out.write(body, i, Math.min(chunk, body.length - i));
                if (slow) {
                    out.flush();
                    Thread.sleep(50);
                }
            }
        } catch (InterruptedException e) {
            exchange.close();
        }
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // 100 ms of a 440 Hz tone, a whole number of periods, so the chunks join seamlessly.
        byte[] tone = new byte[RATE / 10 * 2];
        for (int i = 0; i < tone.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            while (!stopped) {
                out.write(tone);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away or the server is stopping: this listener leaves.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void serveListenerPage(HttpExchange exchange) throws IOException {
        String stats;
        synchronized (this) {
            // The status field is always 1 and the title is always STREAM_TITLE. A SHOUTcast v1
            // server instead reports 0 when no source feeds the stream, and gives the song
            // currently on air.
            stats = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + BITRATE + "," + STREAM_TITLE;
        }
        byte[] body = ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] wavHeader(int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize + 36)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return header.array();
    }
}
