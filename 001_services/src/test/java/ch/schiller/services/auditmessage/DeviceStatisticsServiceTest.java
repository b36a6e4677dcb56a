/*
 * Runs DeviceStatisticsService over audit messages in the embedded store and compares its result,
 * flattened to one line of seven numbers, with sums worked out by hand. The messages come from
 * AuditMessageFactory: shutdown messages carry up-time seconds, print messages a page count and
 * created-recording messages a recording type. Each message gets a log time before it is stored.
 * statistics sets the reset date, runs the service and reads its value on the FX thread. The tests
 * check which messages a reset date admits, including a reset at a month's end, and that a null
 * reset date counts everything.
 */
package ch.schiller.services.auditmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.AuditMessageFactory.DeviceTimeAuditInfo;
import ch.schiller.ecg.pdms.model.AuditMessageFactory.ReportAuditInfo;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.japi.persistence.embedded.EmbeddedAuditMessageService;
import ch.schiller.japi.persistence.embedded.EmbeddedDatabase;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.ServerTestSupport;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Up-time, printed pages and recordings by type, summed from the audit messages since the reset date. */
class DeviceStatisticsServiceTest {

    /**
     * The system zone, so the fixed dates share the zone that now() uses.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private final EmbeddedAuditMessageService store = new EmbeddedAuditMessageService();
    private final AuditMessageFactory factory = new AuditMessageFactory("DEV-1");

    @BeforeEach
    void setUp() {
        FxToolkit.start();
        ServiceLookup.add(store);
    }

    @AfterEach
    void tearDown() {
        ServiceLookup.remove(store);
        EmbeddedDatabase.clear();
    }

    private void store(final AuditMessage message, final ZonedDateTime logTime) {
        message.setLogTime(logTime);
        store.storeAuditMessage(message);
    }

    private void storeRecording(final ERecordingType type, final ZonedDateTime logTime) {
        final Recording recording = new Recording();
        recording.setRecordingType(type);
        recording.setStartTime(logTime);
        // The start time and the log time are the same, so the counts do not depend on which one
        // the service uses.
        store(factory.createCreateRecordingAuditMessage(recording), logTime);
    }

    /** "up-time pages resting rhythm exercise saecg spirometry" counted from the reset date. */
    private static String statistics(final ZonedDateTime resetDate) throws Exception {
        final DeviceStatisticsService service = new DeviceStatisticsService();
        service.serviceResetDateProperty().set(resetDate);
        assertEquals(Worker.State.SUCCEEDED, ServerTestSupport.run(service));
        final DeviceStatistics s = FxToolkit.call(service::getValue);
        // Joined in a fixed order: device time, pages, resting, rhythm, exercise, saecg,
        // spirometry.
        return String.join(" ", String.valueOf(s.getDeviceTime()), String.valueOf(s.getPrintPageCount()),
                String.valueOf(s.getRestingCount()), String.valueOf(s.getRhythmCount()), String.valueOf(s.getExerciseCount()),
                String.valueOf(s.getSaecgCount()), String.valueOf(s.getSpirometryCount()));
    }

    @Test
    void sumsTheStatisticsSinceTheResetDate() throws Exception {
        final ZonedDateTime old = ZonedDateTime.of(2017, 5, 1, 8, 0, 0, 0, ZONE);
        final ZonedDateTime recent = ZonedDateTime.now().minusDays(1);
        // Up-time of 3600 s long ago and 1800 s recently.
        store(factory.createShutdownDeviceAuditMessage(new DeviceTimeAuditInfo(3600)), old);
        store(factory.createShutdownDeviceAuditMessage(new DeviceTimeAuditInfo(1800)), recent);
        // Three pages long ago and two recently.
        store(factory.createPrintReportAuditMessage(new ReportAuditInfo(old, 3), false), old);
        store(factory.createPrintReportAuditMessage(new ReportAuditInfo(recent, 2), true), recent);
        storeRecording(ERecordingType.RestingECG, old);
        // One recent recording of each type, on top of the one old resting ECG.
        for (final ERecordingType type : ERecordingType.values()) {
            storeRecording(type, recent);
        }
        // A delete message, which none of the seven counts should include.
        store(factory.createDeleteRecordingAuditMessage(new Recording()), recent);

        // With no reset date everything counts: 3600 + 1800 = 5400 s, 3 + 2 = 5 pages, resting 1 +
        // 1 = 2, and each other type 1.
        assertEquals("5400 5 2 1 1 1 1", statistics(null));
        // A 2020 reset date drops the 2017 messages, leaving 1800 s, 2 pages and one recording of
        // each type.
        assertEquals("1800 2 1 1 1 1 1", statistics(ZonedDateTime.of(2020, 1, 1, 0, 0, 0, 0, ZONE)));
    }

    @Test
    void countsEachMessageFromTheResetDateOnOnce() throws Exception {
        // the reset date falls on a month's end: its windows shift to shorter months and must stay contiguous
        final ZonedDateTime reset = ZonedDateTime.of(2023, 11, 30, 12, 0, 0, 0, ZONE);
        // One second before the reset, so it counts only when there is no reset date.
        store(factory.createShutdownDeviceAuditMessage(new DeviceTimeAuditInfo(1)), reset.minusSeconds(1));
        store(factory.createShutdownDeviceAuditMessage(new DeviceTimeAuditInfo(10)), reset);
        // Three months after 30 November 2023 falls on 29 February 2024 at noon, since February
        // 2024 has no 30th.
        store(factory.createShutdownDeviceAuditMessage(new DeviceTimeAuditInfo(100)), reset.plusMonths(3));
        store(factory.createShutdownDeviceAuditMessage(new DeviceTimeAuditInfo(1000)), reset.plusMonths(3).minusSeconds(1));
        // Midnight on 1 March 2024 lies after that shifted date; it must still be counted, once.
        store(factory.createShutdownDeviceAuditMessage(new DeviceTimeAuditInfo(10000)), ZonedDateTime.of(2024, 3, 1, 0, 0, 0, 0, ZONE));

        // From the reset: 10 + 1000 + 100 + 10000 = 11110, with each message counted once and the
        // one before the reset left out.
        assertEquals("11110 0 0 0 0 0 0", statistics(reset));
        // Without a reset date the message before the reset is added too: 11110 + 1 = 11111.
        assertEquals("11111 0 0 0 0 0 0", statistics(null));
    }
}
