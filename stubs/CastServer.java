/*
 * Stand-in for the cast server that the receiver pairs with: not the real server, only what the
 * receiver calls, for trying it on this machine. Run: java stubs/CastServer.java [PORT] [CODE] [STATE] [MEDIA]
 * (defaults 8765, 123456, state.json, media). It listens on 127.0.0.1 and serves:
 *   POST /pair {"code":"NNNNNN"}  -> 200 {"base":"http://127.0.0.1:PORT/SESSION"}, or 403 for another code
 *   GET  SESSION/state            -> the JSON object in STATE, read on each request, with "revision"
 *                                    raised whenever its content changes and "receiverReady" true once
 *                                    a hello has come
 *   POST SESSION/event            -> prints the event on one line
 *   GET  /media/NAME              -> the file NAME of the folder MEDIA; a .clv file (CLV1) paced as live
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CastServer {
    static final Map<String, String> TYPES = Map.ofEntries(Map.entry("mp4", "video/mp4"), Map.entry("webm", "video/webm"),
            Map.entry("mkv", "video/x-matroska"), Map.entry("mp3", "audio/mpeg"), Map.entry("m4a", "audio/mp4"),
            Map.entry("wav", "audio/wav"), Map.entry("ogg", "audio/ogg"), Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"), Map.entry("webp", "image/webp"),
            Map.entry("vtt", "text/vtt"), Map.entry("clv", "application/x-cast-live"));
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static volatile boolean ready;
    static String shown = null;
    static long revision = 0;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8765");
        String code = args.length > 1 ? args[1] : "123456";
        Path state = Path.of(args.length > 2 ? args[2] : "state.json");
        Path media = Path.of(args.length > 3 ? args[3] : "media").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String[] parts = path.split("/", 3);
                if (path.equals("/pair") && exchange.getRequestMethod().equals("POST")) {
                    Matcher given = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
                    if (!given.find() || !given.group(1).equals(code)) { send(exchange, 403, "text/plain", "refused"); return; }
                    String session = UUID.randomUUID().toString();
                    sessions.add(session);
                    ready = false;
                    System.out.println("paired " + session);
                    send(exchange, 200, "application/json", "{\"base\":\"http://127.0.0.1:" + port + "/" + session + "\"}");
                } else if (parts.length == 3 && parts[1].equals("media")) {
                    Path file = media.resolve(parts[2]).normalize();
                    if (!file.startsWith(media) || !Files.isRegularFile(file)) { send(exchange, 404, "text/plain", "not found"); return; }
                    String name = file.getFileName().toString();
                    String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
                    exchange.getResponseHeaders().set("Content-Type", type);
                    if (type.equals("application/x-cast-live")) { live(exchange, file); return; }
                    exchange.sendResponseHeaders(200, Files.size(file));
                    Files.copy(file, exchange.getResponseBody());
                } else if (parts.length == 3 && sessions.contains(parts[1]) && parts[2].equals("state")) {
                    send(exchange, 200, "application/json", state(state));
                } else if (parts.length == 3 && sessions.contains(parts[1]) && parts[2].equals("event")) {
                    if (body.contains("\"action\":\"hello\"")) ready = true;
                    System.out.println("event " + body);
                    send(exchange, 204, "text/plain", "");
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
            } catch (IOException e) {
                System.out.println("error " + e);
            }
        });
        server.start();
        System.out.println("cast server on 127.0.0.1:" + port + ", code " + code + ", state " + state + ", media " + media);
    }

    /** The operator's object with this server's two fields put first. */
    static synchronized String state(Path file) throws IOException {
        String content = Files.exists(file) ? Files.readString(file).trim() : "";
        if (content.isEmpty()) content = "{}";
        if (!content.equals(shown)) { shown = content; revision++; }
        String inner = content.substring(1, content.length() - 1).trim();
        return "{\"revision\":" + revision + ",\"receiverReady\":" + ready + (inner.isEmpty() ? "" : "," + inner) + "}";
    }

    /** Sends a recorded CLV1 stream as a live source does: each frame when its time (microseconds) comes. */
    static void live(HttpExchange exchange, Path file) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)));
             DataOutputStream out = new DataOutputStream(exchange.getResponseBody())) {
            out.write(in.readNBytes(8));
            long start = System.nanoTime(), first = -1;
            while (in.available() > 0) {
                int length = in.readInt();
                long pts = in.readLong();
                if (first < 0) first = pts;
                long wait = (pts - first) * 1000 - (System.nanoTime() - start);
                if (wait > 0) Thread.sleep(wait / 1_000_000);
                out.writeInt(length);
                out.writeLong(pts);
                out.write(in.readNBytes(1 + length));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
