/*
 * Checks that SyncWithServerTimeService passes the data server's wall-clock time and zone to the
 * date-time service registered in ServiceLookup, and that it does nothing when the integration,
 * the network or the server is missing. setUp registers a network interface, SemaServerServices
 * and the recording DeviceClock, then points the server connection at a freshly started
 * DataServer; tearDown undoes each of these so no registration leaks into the next test. The sync
 * reaches the clock, and the clock reaches the server time, only through the lookup. A third test
 * covers TimeZoneConverter and TimeZoneComparator.
 */
package ch.schiller.services.regional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.SemaServerServices;
import ch.schiller.services.ServerTestSupport;
import ch.schiller.services.spi.net.EEmrIntegration;
import ch.schiller.services.spi.net.INetworkInterfaces;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server's date-time and zone reach the device's date-time service. */
class SyncWithServerTimeServiceTest {

    private final DataServer server = new DataServer();
    /**
     * Starts at SchillerServer so the sync runs; the skip test flips it to None for one call.
     */
    private final SimpleObjectProperty<EEmrIntegration> emr = new SimpleObjectProperty<>(EEmrIntegration.SchillerServer);
    /**
     * Its fields stay null unless the sync calls into it, which is what the skip test checks.
     */
    private final DeviceClock clock = new DeviceClock();
    private final SemaServerServices services = new SemaServerServices();
    private INetworkInterfaces network;

    @BeforeEach
    void setUp() throws Exception {
        // A registered network interface is one of the conditions the sync needs before asking the
        // server.
        network = ServerTestSupport.network("10.0.0.2");
        ServiceLookup.add(network);
        ServiceLookup.add(services);
        ServiceLookup.add(clock);
        // The server is started first so its result can configure the connection the sync will
        // use.
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(server.start(), null, null));
    }

    @AfterEach
    void tearDown() {
        ServiceLookup.remove(network);
        ServiceLookup.remove(services);
        ServiceLookup.remove(clock);
        // Connections are cleared before the server stops, so no later test finds a connection to
        // a stopped server.
        ServerConnectionUtil.clearServerConnections();
        server.stop();
    }

    @Test
    void setsServerTimeAndZone() {
        // Kolkata has a fixed offset of five and a half hours, so the expected zone text is
        // "+05:30" whatever the season.
        final ZonedDateTime serverTime = ZonedDateTime.of(2031, 6, 1, 12, 0, 0, 0, ZoneId.of("Asia/Kolkata"));
        server.setDateTime(serverTime);
        new SyncWithServerTimeService(emr).syncTimeWithServer();
        // "+05:30" is what DeviceClock.getTimeZoneId gives for that offset.
        assertEquals("+05:30", clock.zone);
        // Local date-times are compared with under a minute of slack either way: 12:00:30 on the
        // clock passes, 12:01:00 fails.
        assertTrue(Duration.between(serverTime.toLocalDateTime(), clock.time).abs().toSeconds() < 60);
    }

    @Test
    void skipsWithoutIntegrationNetworkOrServer() {
        // Each call below lacks exactly one condition, and the missing one is restored before the
        // next call.
        emr.set(EEmrIntegration.None);
        new SyncWithServerTimeService(emr).syncTimeWithServer();
        emr.set(EEmrIntegration.SchillerServer);
        ServiceLookup.remove(network);
        new SyncWithServerTimeService(emr).syncTimeWithServer();
        // Restored so the third call lacks only a reachable server.
        ServiceLookup.add(network);
        server.stop();
        new SyncWithServerTimeService(emr).syncTimeWithServer();
        // Null fields show that none of the three calls reached the clock.
        assertNull(clock.time);
        assertNull(clock.zone);
    }

    @Test
    void timeZoneTexts() {
        final TimeZoneConverter converter = new TimeZoneConverter();
        assertEquals("Europe/Zurich", converter.toString(converter.fromString("Europe/Zurich")));
        // The assertion message states the rule: an unknown ID yields GMT.
        assertEquals("GMT", converter.fromString("Nowhere/City").getID(), "unknown ids give GMT");
        final List<TimeZone> zones = new ArrayList<>(Arrays.asList(TimeZone.getTimeZone("Europe/Zurich"),
                TimeZone.getTimeZone("America/New_York"), TimeZone.getTimeZone("Asia/Tokyo")));
        // The expected order is New York, then Tokyo, then Zurich; an ordering by offset alone
        // (-5, +1, +9 hours) would put Tokyo last instead.
        zones.sort(new TimeZoneComparator());
        assertEquals("America/New_York", zones.get(0).getID());
        assertEquals("Europe/Zurich", zones.get(2).getID());
    }

    /** The device's date-time service as far as the sync uses it: server time from the data server. */
    private static final class DeviceClock implements IDateTimeService {

        /**
         * Both stay null until the sync sets them; the tests read them directly.
         */
        private LocalDateTime time;
        private String zone;

        @Override
        public void setUpdateTime(final LocalDateTime updateTime) {
            time = updateTime;
        }

        @Override
        public void updateTimeZone(final String timeZoneID) {
            zone = timeZoneID;
        }

        @Override
        public String getTimeZoneId(final ZoneOffset offset) {
            // Returns offset IDs such as "+05:30", which is the form the first test expects.
            return offset.getId();
        }

        @Override
        public ZonedDateTime getServerTime() {
            // Uses whichever SemaServerServices setUp registered, so the time comes from the data
            // server over the connection.
            return ServiceLookup.lookup(SemaServerServices.class).getServerDateTime();
        }

        @Override
        public void updateDateTime() {
            // This method and the three below throw, so a test fails if the sync calls any of
            // them.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getServerTimeZoneId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public LocalDateTime getLastUpdateDateTime() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<TimeZone> getAvailableTimeZones() {
            throw new UnsupportedOperationException();
        }
    }
}
