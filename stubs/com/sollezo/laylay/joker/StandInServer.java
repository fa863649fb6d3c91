// A stand-in for the remote hosts the playlists name: a small local HTTP server on loopback that serves
// generated WAV tones, a podcast feed of them, a live stream and its Shoutcast status page (7.html).
// Start it alone with: java com.sollezo.laylay.joker.StandInServer [port]   (default port 8765)
package com.sollezo.laylay.joker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    /** Fixed settings of the stand-in station, reported on /7.html and in the icy headers. */
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final String STATION = "Stand-in Radio";
    /** The song title on the stream; like real titles it may hold commas. */
    static final String TITLE = "Silence, Take 1";
    /** How long one /stream connection is served. */
    static final long STREAM_MILLIS = 10000;

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean statusPage = true;

    // Counts of the /stream connections, guarded by this.
    private int current;
    private int peak;
    private final Set<String> clients = new HashSet<>();

    /** @param port the port to listen on, 0 for any free port. */
    public StandInServer(int port) {
        requestedPort = port;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // One thread per exchange, so streams and the status page are served at the same time.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    /** Turns /7.html on or off (off: 404, as a server without a status page). */
    public void setStatusPage(boolean enabled) {
        statusPage = enabled;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/audio/[\\w-]+\\.wav")) {
            send(exchange, 200, "audio/wav", wav(path.substring(7, path.length() - 4)));
        } else if (path.equals("/podcast.xml")) {
            send(exchange, 200, "application/rss+xml", podcast().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.equals("/7.html") && statusPage) {
            send(exchange, 200, "text/html", statusLine().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html", ("<html><head><title>" + STATION + "</title></head>"
                    + "<body><p>This is a web page, not an audio file.</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 2 second 16-bit mono tone at 8 kHz; its pitch follows the name. */
    static byte[] wav(String name) {
        int rate = 8000;
        int samples = rate * 2;
        double frequency = 220 + Math.floorMod(name.hashCode(), 24) * 20;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(ascii("RIFF")).putInt(36 + samples * 2).put(ascii("WAVE"))
                .put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put(ascii("data")).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000));
        }
        return wav.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** RSS 2.0 feed whose items enclose three of the tones served here. */
    private String podcast() {
        String[] dates = {"Mon, 06 Jan 2020 08:00:00 GMT", "Mon, 13 Jan 2020 08:00:00 GMT",
                "Mon, 20 Jan 2020 08:00:00 GMT"};
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Stand-in Podcast</title>\n<link>" + url("/page.html") + "</link>\n"
                + "<description>Three short tones from the stand-in server.</description>\n"
                + "<image><url>" + url("/page.html") + "</url><title>Stand-in Podcast</title><link>"
                + url("/page.html") + "</link></image>\n"
                + "<itunes:author>Stand-in Author</itunes:author>\n<category>Testing</category>\n");
        for (int n = 1; n <= 3; n++) {
            String name = "episode" + n;
            xml.append("<item>\n<title>Episode ").append(n).append("</title>\n")
                    .append("<description>Tone number ").append(n).append(".</description>\n")
                    .append("<enclosure url=\"").append(url("/audio/" + name + ".wav"))
                    .append("\" type=\"audio/wav\" length=\"").append(wav(name).length).append("\"/>\n")
                    .append("<itunes:author>Stand-in Author</itunes:author>\n")
                    .append("<pubDate>").append(dates[n - 1]).append("</pubDate>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    /** Serves silent MPEG audio frames for STREAM_MILLIS, counting the connection while it is open. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", STATION);
            exchange.getResponseHeaders().set("icy-genre", "Test");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.getResponseHeaders().set("icy-pub", "0");
            // No icy-metaint header is sent and no metadata blocks are interleaved, so unlike a
            // Shoutcast server, which adds them when a client asks with Icy-MetaData, the title is
            // only available from /7.html.
            exchange.sendResponseHeaders(200, 0);
            // MPEG-1 Layer III, 128 kbps, 44.1 kHz: 417-byte frames; zero side info and data decode as silence.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            OutputStream out = exchange.getResponseBody();
            // The stream ends after STREAM_MILLIS, whereas a live station keeps sending until the
            // listener leaves.
            long end = System.currentTimeMillis() + STREAM_MILLIS;
            while (System.currentTimeMillis() < end) {
                // Ten frames are 261 ms of audio.
                for (int i = 0; i < 10; i++) {
                    out.write(frame);
                }
                out.flush();
                Thread.sleep(261);
            }
            out.close();
        } catch (InterruptedException e) {
            // stop() ends the stream.
        } finally {
            synchronized (this) {
                current--;
            }
            exchange.close();
        }
    }

    /** The Shoutcast 7.html line: current, status, peak, max, unique, bitrate, song title. */
    private synchronized String statusLine() {
        // The second field is always 1 here, whereas a Shoutcast server reports 0 there while no
        // source is connected.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + ","
                + BITRATE + "," + TITLE + "</body></html>";
    }

    public static void main(String[] args) {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.start();
        System.out.println("Stand-in server at " + server.url("/") + " (Ctrl+C stops it)");
    }
}
