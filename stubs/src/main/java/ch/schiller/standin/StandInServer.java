// Stand-in for the maker's servers (ch.schiller.standin.StandInServer): a small HTTP server on localhost that hands each
// request to the handler registered for the longest matching path prefix; the data, end test, update and link server
// stand-ins are built on it.
package ch.schiller.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInServer {

    private static final Logger LOG = LoggerFactory.getLogger(StandInServer.class);

    /** Answers a request; an exception is answered with status 500 and its message. */
    @FunctionalInterface
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /**
     * A request: the method, the path below the handler's prefix (without leading slash), the query parameters,
     * the body and the user and password of a basic authorization (null without).
     */
    public record Request(String method, String path, Map<String, String> query, byte[] body, String user,
                          String password) {
    }

    /** An answer: the status and the body (null or empty for none). */
    public record Response(int status, byte[] body) {

        public static Response ok(final byte[] body) {
            return new Response(body == null ? 204 : 200, body);
        }

        public static Response text(final int status, final String text) {
            return new Response(status, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private HttpServer server;
    private int port;

    /** Registers the handler for the path prefix (e.g. "/SemaServer/pdq"); may be called while running. */
    public StandInServer handle(final String pathPrefix, final Handler handler) {
        handlers.put(pathPrefix, handler);
        return this;
    }

    /** Starts on a free port the first time and on the same port again after {@link #stop()}; returns the port. */
    public synchronized int start() throws IOException {
        return start(port);
    }

    /** Starts listening on 127.0.0.1 at the port (0 = a free one); returns the port. */
    public synchronized int start(final int requestedPort) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
            server.createContext("/", this::dispatch);
            server.start();
            port = server.getAddress().getPort();
        }
        return port;
    }

    /** Stops listening: connections to the port are refused until the next start. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return port;
    }

    /** The root URI, http://127.0.0.1:port/ */
    public URI getUri() {
        return URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/");
    }

    private void dispatch(final HttpExchange exchange) throws IOException {
        Response response;
        try (InputStream in = exchange.getRequestBody()) {
            final String path = exchange.getRequestURI().getPath();
            final String prefix = handlers.keySet().stream()
                    .filter(p -> path.equals(p) || path.startsWith(p.endsWith("/") ? p : p + "/"))
                    .max((a, b) -> a.length() - b.length()).orElse(null);
            if (prefix == null) {
                response = Response.text(404, "Not found: " + path);
            } else {
                final String[] credentials = credentials(exchange.getRequestHeaders().getFirst("Authorization"));
                final String rest = path.substring(Math.min(path.length(), prefix.length())).replaceFirst("^/", "");
                response = handlers.get(prefix).handle(new Request(exchange.getRequestMethod(), rest,
                        query(exchange.getRequestURI().getRawQuery()), in.readAllBytes(), credentials[0],
                        credentials[1]));
            }
        } catch (final Exception ex) {
            LOG.debug("Request {} failed", exchange.getRequestURI(), ex);
            response = Response.text(500, String.valueOf(ex.getMessage()));
        }
        final byte[] body = response.body() == null ? new byte[0] : response.body();
        exchange.sendResponseHeaders(response.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String[] credentials(final String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return new String[2];
        }
        final String decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        final int colon = decoded.indexOf(':');
        return colon < 0 ? new String[] {decoded, null}
                : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static Map<String, String> query(final String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (final String pair : rawQuery.split("&")) {
                final String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
