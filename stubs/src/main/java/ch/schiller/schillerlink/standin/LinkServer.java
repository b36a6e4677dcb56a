// Stand-in for the maker's link server (ch.schiller.schillerlink.standin.LinkServer): listens on a localhost port and
// keeps in memory the recordings devices export to it; answers its date-time and zone.
package ch.schiller.schillerlink.standin;

import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.schillerlink.client.SchillerLinkManager;
import ch.schiller.semaserver.util.impl.ServerConnection;
import ch.schiller.standin.Bodies;
import ch.schiller.standin.StandInServer;
import ch.schiller.standin.StandInServer.Response;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Operations are POSTs below {@link SchillerLinkManager#SERVER} with the serialized argument array as body. */
public class LinkServer {

    /** A recording file with its patient information as a device exported it; the link server takes every export. */
    public record Export(String deviceId, PatientItemDTO patientItem, String fileName, byte[] content) {
    }

    private final StandInServer server = new StandInServer();
    private final List<Export> exports = new CopyOnWriteArrayList<>();

    public LinkServer() {
        server.handle(SchillerLinkManager.SERVER + "/status", request -> Response.text(200, ServerConnection.API_VERSION));
        operation("export", args -> {
            exports.add(new Export((String) args[0], (PatientItemDTO) args[1], (String) args[2], (byte[]) args[3]));
            return null;
        });
        operation("datetime/now", args -> ZonedDateTime.now());
        operation("datetime/zone", args -> ZoneId.systemDefault());
    }

    /** Starts on a free port the first time, on the same port after a stop; returns the port. */
    public int start() throws IOException {
        return server.start();
    }

    public void stop() {
        server.stop();
    }

    public List<Export> getExports() {
        return List.copyOf(exports);
    }

    private void operation(final String operation, final Function<Object[], Object> function) {
        server.handle(SchillerLinkManager.SERVER + "/" + operation, request -> {
            final Object answer = function.apply((Object[]) Bodies.deserialize(request.body()));
            return Response.ok(answer == null ? null : Bodies.serialize(answer));
        });
    }
}
