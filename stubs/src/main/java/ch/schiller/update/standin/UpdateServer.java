// Stand-in for the maker's update server (ch.schiller.update.standin.UpdateServer): listens on a localhost port and
// serves the releases in a folder, each a subfolder holding a manifest.xml and the image files it names.
package ch.schiller.update.standin;

import ch.schiller.semaserver.util.impl.ServerConnection;
import ch.schiller.standin.Bodies;
import ch.schiller.standin.StandInServer;
import ch.schiller.standin.StandInServer.Response;
import ch.schiller.update.suo.SuoFile;
import ch.schiller.updater.model.manifest.Manifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Below {@link #SERVER_PATH}: status, manifest/applicationId?hardwareRevision=n (the newest release of the
 * application for the hardware revision, 204 when there is none) and image/applicationId/versionId/file. The folder
 * is read at each request, so releases may be added while the server runs.
 */
public class UpdateServer {

    public static final String SERVER_PATH = "/SUS";

    private final StandInServer server = new StandInServer();
    private final Path folder;

    public UpdateServer(final Path folder) {
        this.folder = folder;
        server.handle(SERVER_PATH + "/status", request -> Response.text(200, ServerConnection.API_VERSION));
        server.handle(SERVER_PATH + "/manifest", this::manifest);
        server.handle(SERVER_PATH + "/image", this::image);
    }

    public int start() throws IOException {
        return server.start();
    }

    public void stop() {
        server.stop();
    }

    /** The server underneath, e.g. for handlers of other paths. */
    public StandInServer getServer() {
        return server;
    }

    private Response manifest(final StandInServer.Request request) throws IOException {
        final int hardwareRevision = Integer.parseInt(request.query().get("hardwareRevision"));
        return releases().keySet().stream()
                .filter(manifest -> manifest.supports(request.path(), hardwareRevision))
                .max(Comparator.comparingLong(Manifest::getVersionId))
                .map(manifest -> Response.ok(Bodies.toXml(manifest))).orElse(Response.ok(null));
    }

    private Response image(final StandInServer.Request request) throws IOException {
        final String[] parts = request.path().split("/", 3);
        for (final Map.Entry<Manifest, Path> release : releases().entrySet()) {
            final Path file = release.getValue().resolve(parts[2]).normalize();
            if (release.getKey().getApplicationId().equals(parts[0])
                    && release.getKey().getVersionId() == Long.parseLong(parts[1])
                    && file.getParent().equals(release.getValue()) && Files.isRegularFile(file)) {
                return Response.ok(Files.readAllBytes(file));
            }
        }
        return Response.text(404, "No image " + request.path());
    }

    /** The manifests of the release folders with their folders. */
    private Map<Manifest, Path> releases() throws IOException {
        final List<Path> folders;
        try (Stream<Path> list = Files.list(folder)) {
            folders = list.filter(dir -> Files.isRegularFile(dir.resolve(SuoFile.MANIFEST_FILE))).collect(Collectors.toList());
        }
        final Map<Manifest, Path> releases = new HashMap<>();
        for (final Path dir : folders) {
            releases.put(Bodies.fromXml(Files.readAllBytes(dir.resolve(SuoFile.MANIFEST_FILE)), Manifest.class), dir);
        }
        return releases;
    }
}
