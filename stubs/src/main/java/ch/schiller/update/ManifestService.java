// Stand-in for the maker's update library (ch.schiller.update.ManifestService): the client of the update server at
// the host and port of its config.
package ch.schiller.update;

import ch.schiller.persistence.spi.storage.IProgressListener;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.impl.HttpsClientFactory;
import ch.schiller.semaserver.util.impl.ServerConnection;
import ch.schiller.standin.Bodies;
import ch.schiller.update.suo.SuoFile;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.manifest.Manifest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;

/**
 * The stand-in servers speak plain HTTP, so requests go to http://host:port/server whatever protocol the config
 * names. The images carry no signature in the stand-in, so signature validation has nothing to check.
 */
public class ManifestService {

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private ServerConnectionConfig serverConfig;

    public void setServerConfig(final ServerConnectionConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    /** True when the update server answers its status request. */
    public boolean isServerReachable() {
        try (ServerConnection connection = new ServerConnection(new HttpsClientFactory(), serverConfig)) {
            return connection.isServerReachable();
        }
    }

    /**
     * The newest release of the application for the hardware revision, when it is newer than the version; null when
     * the version is up to date.
     *
     * @throws SusServiceException when the server is not reachable or refuses the request
     */
    public Manifest isVersionUpToDate(final String applicationId, final long versionId, final String hardwareRevision) {
        final HttpResponse<byte[]> response = send("manifest/" + applicationId, "hardwareRevision=" + hardwareRevision,
                HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() == 204) {
            return null;
        }
        if (response.statusCode() != 200) {
            throw new SusServiceException("Manifest request failed with code " + response.statusCode());
        }
        final Manifest newest = Bodies.fromXml(response.body(), Manifest.class);
        return newest.getVersionId() > versionId ? newest : null;
    }

    /**
     * Downloads the image of the release into the directory under its file name, telling the listener the bytes read.
     *
     * @return the downloaded file, null when the server has no such image
     * @throws SusServiceException when the server is not reachable or refuses the request
     */
    public Path downloadImage(final String applicationId, final long versionId, final Image image, final Path directory,
                              final boolean signatureValidationEnabled, final IProgressListener listener)
            throws IOException {
        final HttpResponse<InputStream> response = send("image/" + applicationId + "/" + versionId + "/" + image.getFile(),
                null, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            if (response.statusCode() == 404) {
                return null;
            }
            if (response.statusCode() != 200) {
                throw new SusServiceException("Image request failed with code " + response.statusCode());
            }
            final Path target = directory.resolve(image.getFile());
            SuoFile.copy(in, target, listener);
            return target;
        }
    }

    private <T> HttpResponse<T> send(final String path, final String query, final HttpResponse.BodyHandler<T> handler) {
        try {
            final URI uri = new URI("http", null, serverConfig.getHost(), serverConfig.getPort(),
                    (serverConfig.getServer() == null ? "" : serverConfig.getServer()) + "/" + path, query, null);
            return new HttpsClientFactory().createClient(serverConfig)
                    .send(HttpRequest.newBuilder(uri).timeout(REQUEST_TIMEOUT).GET().build(), handler);
        } catch (final IOException | URISyntaxException ex) {
            throw new SusServiceException("Update server not reachable at " + serverConfig.getHost() + ":"
                    + serverConfig.getPort(), ex);
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new SusServiceException("Update server request was interrupted", ex);
        }
    }
}
