/*
 * Tests DummyTimeService and DateTimeService against a local DataServer and LinkServer. A shared
 * integration property picks where server time and zone come from. Each test builds new servers, a
 * new SemaServerServices and a new integration property. The first test registers the services and
 * opens the server connections. tearDown undoes all of that, and zonesAndLastUpdate never starts
 * either server, so tearDown also runs stop on servers that were never started.
 */
package ch.schiller.services.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.schillerlink.client.SchillerLinkManager;
import ch.schiller.schillerlink.standin.LinkServer;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.SemaServerServices;
import ch.schiller.services.regional.IDateTimeService;
import ch.schiller.services.spi.net.EEmrIntegration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's date-time and zone through the selected integration; zones; the desktop variant only logs. */
class DateTimeServiceTest {

    private final DataServer dataServer = new DataServer();
    private final LinkServer linkServer = new LinkServer();
    private final SemaServerServices semaServer = new SemaServerServices();
    private final SchillerLinkManager link = new SchillerLinkManager();
    /**
     * Both services read this one property, so changing it between calls changes the source of
     * their answers.
     */
    private final ObjectProperty<EEmrIntegration> integration = new SimpleObjectProperty<>(EEmrIntegration.SchillerServer);

    @AfterEach
    void tearDown() {
        // Reverses everything the first test sets up: the link is disabled, the registration and
        // connections are dropped, and the port property is cleared, so later tests start without
        // them.
        link.enabledProperty().set(false);
        ServiceLookup.remove(semaServer);
        ServerConnectionUtil.clearServerConnections();
        System.clearProperty(SchillerLinkManager.PORT_PROPERTY);
        dataServer.stop();
        linkServer.stop();
    }

    @Test
    void readsServerTimeAndZoneThroughTheSelectedIntegration(@TempDir final Path folder) throws Exception {
        // A zone that differs from the default zone, so the SchillerServer assertions can only
        // pass if the zone really comes from the data server.
        final ZonedDateTime serverTime = ZonedDateTime.of(2031, 6, 1, 12, 0, 0, 0, ZoneId.of("Asia/Kolkata"));
        dataServer.setDateTime(serverTime);
        // start returns the port the data server listens on, and the connection config uses that
        // port with https on 127.0.0.1.
        ServerConnectionUtil.createOrUpdateConnection(
                new ServerConnectionConfig("https", "127.0.0.1", dataServer.start(), "/SemaServer", null, null));
        ServiceLookup.add(semaServer);
        // The link server's port reaches SchillerLinkManager only through this system property,
        // which is set before the link is enabled.
        System.setProperty(SchillerLinkManager.PORT_PROPERTY, String.valueOf(linkServer.start()));
        link.enabledProperty().set(true);

        // Both implementations must pass the same checks; DateTimeService also gets a properties
        // file in the temporary folder.
        for (final IDateTimeService service : List.of(new DummyTimeService(integration),
                new DateTimeService(integration, new SimpleObjectProperty<>(), folder.resolve("time.properties")))) {
            // Reset at the top of every pass, because the previous pass ends with the property set
            // to None.
            integration.set(EEmrIntegration.SchillerServer);
            assertEquals("Asia/Kolkata", service.getServerTimeZoneId());
            // A tolerance of 60 seconds absorbs the time that passes between setDateTime and the
            // read.
            assertTrue(Duration.between(serverTime, service.getServerTime()).abs().toSeconds() < 60);
            integration.set(EEmrIntegration.SchillerLink);
            // Through SchillerLink the answers are the machine's own default zone and current
            // time.
            assertEquals(ZoneId.systemDefault().getId(), service.getServerTimeZoneId());
            assertTrue(Duration.between(ZonedDateTime.now(), service.getServerTime()).abs().toSeconds() < 60);
            integration.set(EEmrIntegration.None);
            // With no integration selected, no server time can be given and the call throws.
            assertThrows(UnsupportedOperationException.class, service::getServerTime);
        }
    }

    /** Zones from the zoneinfo folder, Etc/GMT ids with inverted signs, the recorded last update; the desktop variant changes nothing. */
    @Test
    void zonesAndLastUpdate(@TempDir final Path folder) throws Exception {
        final Path timeFile = folder.resolve("time.properties");
        final DateTimeService service = new DateTimeService(integration, new SimpleObjectProperty<>(), timeFile);
        final Set<String> zones = service.getAvailableTimeZones().stream().map(TimeZone::getID).collect(Collectors.toSet());
        assertTrue(zones.containsAll(Set.of("UTC", "Japan", "GMT", "Europe/Zurich")), zones::toString);
        // A zero offset maps to Etc/GMT with no sign and no number.
        assertEquals("Etc/GMT", service.getTimeZoneId(ZoneOffset.UTC));
        assertEquals("Etc/GMT-2", service.getTimeZoneId(ZoneOffset.ofHours(2)));
        assertEquals("Etc/GMT+5", service.getTimeZoneId(ZoneOffset.ofHours(-5)));

        assertNull(service.getLastUpdateDateTime());
        // In the properties format the colons are escaped, so the file holds 12\:30\:00; the same
        // service then returns the time, so the file is read on each call.
        Files.writeString(timeFile, "datetimeservice.last_update_datetime=2031.06.01-12\\:30\\:00\n");
        assertEquals(LocalDateTime.of(2031, 6, 1, 12, 30), service.getLastUpdateDateTime());

        final TimeZone zone = TimeZone.getDefault();
        final DummyTimeService dummy = new DummyTimeService(integration);
        dummy.setUpdateTime(LocalDateTime.of(2001, 1, 1, 0, 0));
        dummy.updateDateTime();
        // Picks a zone that differs from the current default, so that any change made by the dummy
        // would show in the next assertion.
        dummy.updateTimeZone(zone.getID().equals("Japan") ? "UTC" : "Japan");
        assertEquals(zone, TimeZone.getDefault());
        assertNull(dummy.getLastUpdateDateTime());
    }
}
