// Stand-in for the maker's server client library (ch.schiller.semaserver.util.RESTServerConnection): GET and POST of
// DTOs below a base URI. The served libraries hold no JSON binder, so bodies go as XML (JAXB) whatever media type is
// named; a String is sent and read as plain text.
package ch.schiller.semaserver.util;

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

public class RESTServerConnection {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final URI baseURL;
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(TIMEOUT).build();

    public RESTServerConnection(final URI baseURL, final EDataMediaType mediaType) {
        // bodies are XML whatever media type is named (see above)
        this.baseURL = baseURL;
    }

    /**
     * @return the answer, null when the server sends no body
     * @throws WebServiceException with the HTTP status of a refused call, 0 when the server is not reachable
     */
    public <T> T getData(final String path, final Class<T> type) {
        return send(HttpRequest.newBuilder(baseURL.resolve(path)).GET(), type);
    }

    /**
     * @return the answer, null when the server sends no body
     * @throws WebServiceException with the HTTP status of a refused call, 0 when the server is not reachable
     */
    public <T> T postData(final String path, final Object data, final Class<T> type) {
        return send(HttpRequest.newBuilder(baseURL.resolve(path))
                .POST(HttpRequest.BodyPublishers.ofByteArray(Bodies.toXml(data))), type);
    }

    private <T> T send(final HttpRequest.Builder request, final Class<T> type) {
        final HttpResponse<byte[]> response;
        try {
            response = client.send(request.timeout(TIMEOUT).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (final IOException ex) {
            throw new WebServiceException(0, "Server not reachable at " + baseURL, ex);
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new WebServiceCallAbortedException("Call to the server was interrupted", ex);
        }
        if (response.statusCode() / 100 != 2) {
            throw new WebServiceException(response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
        }
        return response.body().length == 0 ? null : Bodies.fromXml(response.body(), type);
    }
}
