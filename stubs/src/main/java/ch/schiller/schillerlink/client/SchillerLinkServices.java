// Stand-in for the maker's link client (ch.schiller.schillerlink.client.SchillerLinkServices): the link server's
// services for this device (recording export, date-time and zone), registered by the SchillerLinkManager.
package ch.schiller.schillerlink.client;

import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.semaserver.util.impl.ServerConnection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.function.Supplier;

/** Failed calls throw the connection's WebServiceException (status 0 when the link server cannot be reached). */
public class SchillerLinkServices {

    private final ServerConnection connection;
    private final Supplier<String> deviceId;

    SchillerLinkServices(final ServerConnection connection, final Supplier<String> deviceId) {
        this.connection = connection;
        this.deviceId = deviceId;
    }

    /**
     * Sends the file with the patient information to the link server.
     *
     * @throws IOException when the file cannot be read
     */
    public void doExport(final PatientItemDTO patientItem, final Path file) throws IOException {
        connection.call("export", deviceId.get(), patientItem, file.getFileName().toString(), Files.readAllBytes(file));
    }

    public ZonedDateTime getServerDateTime() {
        return (ZonedDateTime) connection.call("datetime/now");
    }

    public ZoneId getServerTimeZone() {
        return (ZoneId) connection.call("datetime/zone");
    }
}
