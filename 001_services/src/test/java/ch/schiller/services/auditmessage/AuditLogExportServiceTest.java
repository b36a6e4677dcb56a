/*
 * Exports audit messages from the embedded store to a text file through AuditLogExportService,
 * then reads the file back line by line. Each message is a deleted-recording message from the
 * factory, given a log time, a user id with a non-ASCII letter and an optional old value before it
 * is stored. export runs the service to success through ServerTestSupport.run, and lines filters
 * the UTF-8 file by prefix. The tests check order by log time across years and a quarter's end,
 * the file name rule, how values are written, and the refusal of an unset location.
 */
package ch.schiller.services.auditmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.japi.persistence.embedded.EmbeddedAuditMessageService;
import ch.schiller.japi.persistence.embedded.EmbeddedDatabase;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.ServerTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every stored audit message goes into one UTF-8 file at the set location, quarter by quarter. */
class AuditLogExportServiceTest {

    @TempDir
    Path folder;

    private final EmbeddedAuditMessageService store = new EmbeddedAuditMessageService();
    private final AuditMessageFactory factory = new AuditMessageFactory("DEV-1");

    @BeforeEach
    void setUp() {
        // The service is a JavaFX service, so the toolkit must be running before it starts.
        FxToolkit.start();
        ServiceLookup.add(store);
    }

    @AfterEach
    void tearDown() {
        ServiceLookup.remove(store);
        // Clears the static embedded database so stored messages do not carry into the next test.
        EmbeddedDatabase.clear();
    }

    private void store(final String recordingId, final ZonedDateTime logTime, final String oldValue) {
        final Recording recording = new Recording();
        recording.setId(recordingId);
        final AuditMessage message = factory.createDeleteRecordingAuditMessage(recording);
        message.setLogTime(logTime);
        // A non-ASCII user id, so reading the file back as UTF-8 also checks its encoding.
        message.setUserId("Müller");
        // The old value may be null, a blank or text, and exportRules depends on that difference.
        message.setOldValue(oldValue);
        store.storeAuditMessage(message);
    }

    private void export(final String filename) throws Exception {
        final AuditLogExportService service = new AuditLogExportService();
        service.locationProperty().set(folder);
        service.filenameProperty().set(filename);
        // run blocks until the service succeeds or fails; any state other than SUCCEEDED fails the
        // test.
        assertEquals(Worker.State.SUCCEEDED, ServerTestSupport.run(service));
    }

    private List<String> lines(final String file, final String prefix) throws Exception {
        // An empty prefix keeps every line.
        return Files.readAllLines(folder.resolve(file), StandardCharsets.UTF_8).stream().filter(l -> l.startsWith(prefix))
                .collect(Collectors.toList());
    }

    @Test
    void writesAllMessagesInOrderIntoOneFile() throws Exception {
        final ZoneId zone = ZoneId.systemDefault();
        // Stored out of order: R4 a minute ago, R1 and R2 one second apart across the end of March
        // 2016, and R3 in 2019. The expected R1, R2, R3, R4 is order by log time.
        store("R4", ZonedDateTime.now().minusMinutes(1), null);
        store("R2", ZonedDateTime.of(2016, 4, 1, 0, 0, 0, 0, zone), null);
        store("R3", ZonedDateTime.of(2019, 8, 15, 12, 0, 0, 0, zone), null);
        store("R1", ZonedDateTime.of(2016, 3, 31, 23, 59, 59, 0, zone), null);

        export("audit");

        // The name "audit" has no extension, so the file is audit.txt.
        assertEquals(List.of("objectId: R1", "objectId: R2", "objectId: R3", "objectId: R4"), lines("audit.txt", "objectId"));
        // One user id line per message, four in all, with the "ü" read back intact.
        assertEquals(4, lines("audit.txt", "userId: Müller").size());
    }

    @Test
    void exportRules() throws Exception {
        // a message without old value carries its new value as "value", one with both carries both
        store("R1", ZonedDateTime.now().minusDays(1), " ");
        store("R2", ZonedDateTime.now().minusHours(1), "recordingType: RestingECG");
        final AuditLogExportService service = new AuditLogExportService();
        service.locationProperty().set(folder);
        service.filenameProperty().set("log.txt");
        // Before the export there is no file at folder/log.txt.
        assertFalse(service.doesExportFileExist());
        export("log.txt");
        assertTrue(service.doesExportFileExist());
        // R1 is older and has only a blank old value, so it gives one "value" line; R2 gives the
        // quoted old value and then its new value.
        assertEquals(List.of("value: |", "oldValue: 'recordingType: RestingECG'", "newValue: |"),
                lines("log.txt", "").stream().filter(l -> l.matches("(value|oldValue|newValue):.*")).collect(Collectors.toList()));
        // A name that already ends in .txt is used as it is, without a second extension.
        assertFalse(Files.exists(folder.resolve("log.txt.txt")));

        // an unset location is refused when the service starts
        final AuditLogExportService unset = new AuditLogExportService();
        unset.filenameProperty().set("audit");
        // start is called on the FX thread, where the unset location fails with a
        // NullPointerException whose message names the property.
        final NullPointerException refused = FxToolkit.call(() -> assertThrows(NullPointerException.class, unset::start));
        assertEquals("location", refused.getMessage());
    }
}
