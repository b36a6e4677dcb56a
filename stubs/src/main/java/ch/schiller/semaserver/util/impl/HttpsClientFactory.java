// Stand-in for the maker's server client library (ch.schiller.semaserver.util.impl.HttpsClientFactory): makes the
// HTTP client of a server connection.
package ch.schiller.semaserver.util.impl;

import ch.schiller.semaserver.util.ServerConnectionConfig;

import java.net.http.HttpClient;
import java.time.Duration;

public class HttpsClientFactory {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    /**
     * The stand-in servers speak plain HTTP, so the client has no TLS settings and the certificate flag of the config
     * has no effect.
     */
    public HttpClient createClient(final ServerConnectionConfig config) {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(CONNECT_TIMEOUT).build();
    }
}
