// Small working replacement of the organization's backend (not to be had here): its
// POST /session/heartbeat, served on 127.0.0.1 and a free port.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each heartbeat's body and Bearer token. Answers 200 with {"updated":true} while the
 * session is open and {"updated":false} once it was ended on this side.
 */
public final class HeartbeatBackend implements AutoCloseable {

    /** One request as it arrived. */
    public static final class Request {
        public final String token;
        public final JSONObject body;

        Request(String token, JSONObject body) {
            this.token = token;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Set<String> endedSessions = ConcurrentHashMap.newKeySet();

    public HeartbeatBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/session/heartbeat", this::heartbeat);
        server.start();
    }

    /** The base URL the app is given, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Ends the session on the backend's side: its next heartbeats are answered updated:false. */
    public void endSession(String sessionId) {
        endedSessions.add(sessionId);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    private void heartbeat(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
        synchronized (this) {
            requests.add(new Request(auth.replaceFirst("^Bearer ", ""), body));
        }
        byte[] answer = ("{\"updated\":" + !endedSessions.contains(body.optString("session_id")) + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
