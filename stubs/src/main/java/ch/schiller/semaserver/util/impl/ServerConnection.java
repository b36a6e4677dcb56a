// Stand-in for the maker's server client library (ch.schiller.semaserver.util.impl.ServerConnection): a connection to
// the data server at the host and port of its config; reachable means the server answers its status request.
package ch.schiller.semaserver.util.impl;

import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.exception.WebServiceCallAbortedException;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.standin.Bodies;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * A connection made with the public constructor is the current connection of its thread until it is closed (the
 * REST services of the persistence library use it before the shared one of ServerConnectionUtil). The stand-in
 * servers speak plain HTTP, so requests go to http://host:port/server whatever protocol the config names.
 */
public class ServerConnection implements IServerConnection, AutoCloseable {

    /** The server interface version this client works with; the server names its own in the status answer. */
    public static final String API_VERSION = "1";

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    private static final ThreadLocal<ServerConnection> CURRENT = new ThreadLocal<>();

    private final HttpsClientFactory clientFactory;
    private final ServerConnectionConfig config;
    private HttpClient client;

    public ServerConnection(final HttpsClientFactory clientFactory, final ServerConnectionConfig config) {
        this(clientFactory, config, true);
    }

    private ServerConnection(final HttpsClientFactory clientFactory, final ServerConnectionConfig config,
                             final boolean threadCurrent) {
        this.clientFactory = clientFactory;
        this.config = config;
        if (threadCurrent) {
            CURRENT.set(this);
        }
    }

    /** A connection shared by all threads, as ServerConnectionUtil keeps it. */
    public static ServerConnection shared(final ServerConnectionConfig config) {
        return new ServerConnection(new HttpsClientFactory(), config, false);
    }

    /** The connection made on this thread and not closed yet, or null. */
    public static ServerConnection currentOfThread() {
        return CURRENT.get();
    }

    @Override
    public ServerConnectionConfig getServerConnectionConfig() {
        return config;
    }

    @Override
    public boolean isServerReachable() {
        return status() != null;
    }

    /** Reachable and the server works with {@link #API_VERSION}. */
    public boolean isServerVersionValid() {
        return API_VERSION.equals(status());
    }

    /**
     * Calls an operation of the server with the arguments and returns its answer.
     *
     * @throws WebServiceException with the HTTP status of a refused call, 0 when the server is not reachable
     */
    public Object call(final String operation, final Object... arguments) {
        final HttpResponse<byte[]> response = send(HttpRequest.newBuilder(uri(operation))
                .POST(HttpRequest.BodyPublishers.ofByteArray(Bodies.serialize(arguments))));
        if (response.statusCode() == 204) {
            return null;
        }
        if (response.statusCode() != 200) {
            throw new WebServiceException(response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
        }
        return Bodies.deserialize(response.body());
    }

    /** Drops the HTTP client with its open connections; the next request opens new ones. */
    @Override
    public synchronized void close() {
        client = null;
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }

    private String status() {
        try {
            final HttpResponse<byte[]> response = send(HttpRequest.newBuilder(uri("status")).GET());
            return response.statusCode() == 200 ? new String(response.body(), StandardCharsets.UTF_8) : null;
        } catch (final WebServiceCallAbortedException ex) {
            throw ex;
        } catch (final WebServiceException | IllegalArgumentException ex) {
            return null;
        }
    }

    private URI uri(final String operation) {
        return URI.create("http://" + config.getHost() + ":" + config.getPort()
                + (config.getServer() == null ? "" : config.getServer()) + "/" + operation);
    }

    private HttpResponse<byte[]> send(final HttpRequest.Builder request) {
        if (config.getUser() != null) {
            final String credentials = config.getUser() + ":" + (config.getPassword() == null ? "" : config.getPassword());
            request.header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return client().send(request.timeout(REQUEST_TIMEOUT).build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (final IOException ex) {
            throw new WebServiceException(0, "Server not reachable at " + config.getHost() + ":" + config.getPort(), ex);
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new WebServiceCallAbortedException("Call to the server was interrupted", ex);
        }
    }

    private synchronized HttpClient client() {
        if (client == null) {
            client = clientFactory.createClient(config);
        }
        return client;
    }
}
