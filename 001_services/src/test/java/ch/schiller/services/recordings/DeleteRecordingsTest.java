/*
 * Exercises three ways recordings leave an embedded local store kept in a temporary folder:
 * cleanup by age, deletion in response to transmit and PDF export messages, and a single-recording
 * task that can also check the data server. StoreTestSupport stores patients whose recordings get
 * ids of the form patient-index, each with a file named id.sema3, and it reads back the remaining
 * ids and the audit messages. The first test shows how the trailing numbers in storePatient are
 * compared with the configured age: with age 30, a recording given 40 goes and one given 10 stays.
 */
package ch.schiller.services.recordings;

import static ch.schiller.services.StoreTestSupport.auditMessages;
import static ch.schiller.services.StoreTestSupport.recordingIds;
import static ch.schiller.services.StoreTestSupport.storePatient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.japi.persistence.embedded.EmbeddedPatientService;
import ch.schiller.japi.persistence.embedded.EmbeddedRecordingService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.ServerTestSupport;
import ch.schiller.services.StoreTestSupport;
import ch.schiller.services.TaskScheduler;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.Message;
import ch.schiller.services.messaging.MessageFactory;
import ch.schiller.services.spi.net.EEmrIntegration;
import ch.schiller.standin.StandInServer.Response;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deleting old and synced recordings from the local store, with their files, empty patients and audit messages. */
class DeleteRecordingsTest {

    @TempDir
    Path folder;

    private final DataServer server = new DataServer();
    private List<Object> registered;

    @BeforeEach
    void setUp() {
        FxToolkit.start();
        // Keeps what registerLocalStore added, so tearDown can unregister it.
        registered = StoreTestSupport.registerLocalStore(folder);
    }

    @AfterEach
    void tearDown() {
        StoreTestSupport.unregister(registered);
        // Some tests point the connection at the server, so it is cleared before the server stops.
        ServerConnectionUtil.clearServerConnections();
        server.stop();
    }

    /**
     * Sorted so the listing can be compared with fixed expected lists.
     */
    private List<String> files() throws Exception {
        try (var files = Files.list(folder)) {
            return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void deletesTheRecordingsOlderThanTheConfiguredAge() throws Exception {
        storePatient("A", folder, 40);
        storePatient("B", folder, 40, 10);
        final SimpleObjectProperty<Boolean> cleanup = new SimpleObjectProperty<>(false);
        // The service keeps the property, so switching cleanup on later takes effect without
        // building a new service.
        final DeleteOldRecordingService service = new DeleteOldRecordingService(cleanup, new SimpleObjectProperty<>(30));

        service.deleteOldRecordings();
        // With cleanup off, nothing goes, even past the age.
        assertEquals(List.of("A-0", "B-0", "B-1"), recordingIds(), "cleanup off");

        cleanup.set(true);
        service.deleteOldRecordings();
        assertEquals(List.of("B-1"), recordingIds());
        // A-0 was A's only recording, so patient A is deleted too; B keeps B-1, and only B-1.sema3
        // remains.
        assertNull(new EmbeddedPatientService().getPatientByUID("A"), "its only recording went");
        assertNotNull(new EmbeddedPatientService().getPatientByUID("B"));
        assertEquals(List.of("B-1.sema3"), files());
        // One audit entry per deleted recording, in the form "DeleteRecording id".
        assertEquals(List.of("DeleteRecording A-0", "DeleteRecording B-0"), auditMessages());
    }

    private Recording synced(final String id, final ERecordingSyncState state) {
        // The sync state is set on the loaded object that the message then carries.
        final Recording recording = new EmbeddedRecordingService().getRecording(id);
        recording.setSynced(state);
        return recording;
    }

    @Test
    void deletesSyncedRecordingsAsConfigured() throws Exception {
        // Four recordings, A-0 to A-3; the server holds only A-1.
        storePatient("A", folder, 1, 1, 1, 1);
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(server.start(), null, null));
        server.addRecording(synced("A-1", ERecordingSyncState.Synced));
        final DeleteSyncedRecordingService service = new DeleteSyncedRecordingService();
        service.deleteAfterExportProperty().set(true);
        service.transmitAfterSaveProperty().set(true);
        final IMessageService messages = ServiceLookup.lookup(IMessageService.class);
        messages.addListener(service);

        // Traced through the cases: A-0 is first ignored and later deleted by the PDF export, A-1
        // is deleted because the server holds it, A-2 stays because the server lacks it, and A-3
        // stays unsynced, leaving A-2 and A-3.
        final List<Object[]> cases = List.of(
                // without integration a transmission is ignored
                new Object[] {EEmrIntegration.None, MessageFactory.createRecordingTransmittedMessage(synced("A-0", ERecordingSyncState.Synced))},
                // with the data server only what it holds goes
                new Object[] {EEmrIntegration.SchillerServer, MessageFactory.createRecordingTransmittedMessage(synced("A-1", ERecordingSyncState.Synced))},
                new Object[] {EEmrIntegration.SchillerServer, MessageFactory.createRecordingTransmittedMessage(synced("A-2", ERecordingSyncState.Synced))},
                // not synced yet
                new Object[] {EEmrIntegration.SchillerServer, MessageFactory.createRecordingTransmittedMessage(synced("A-3", ERecordingSyncState.SyncFailed))},
                // a PDF export deletes whatever the integration
                new Object[] {EEmrIntegration.None, MessageFactory.createRecordingPdfExportedMessage(synced("A-0", ERecordingSyncState.Synced))});
        for (final Object[] c : cases) {
            // Setting the integration and publishing in one FX step means each message is handled
            // with the integration of its own case.
            FxToolkit.run(() -> {
                service.emrIntegrationProperty().set((EEmrIntegration) c[0]);
                messages.publish((Message<?>) c[1]);
            });
        }
        // Waits for a marker task on the sequential queue, relying on it to run after the
        // deletions queued before it.
        final CountDownLatch done = new CountDownLatch(1);
        TaskScheduler.getInstance().submitSequentialTask(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(List.of("A-2", "A-3"), recordingIds());
        assertEquals(List.of("A-2.sema3", "A-3.sema3"), files());
        // Removed so the service receives no messages after this test.
        messages.removeListener(service);
    }

    @Test
    void deleteTaskKeepsThePatientUnlessAskedAndChecksTheServerWhenAsked() throws Exception {
        storePatient("A", folder, 1);
        storePatient("B", folder, 1, 1);
        // Both flags false: the recording goes, but patient A and its visit stay with an empty
        // list, and one audit entry is written.
        new DeleteRecordingTask(new EmbeddedRecordingService().getRecording("A-0"), false, false).run();
        assertEquals(List.of(), new EmbeddedPatientService().getPatientByUID("A").getVisits().get(0).getRecordings());
        assertEquals(List.of("DeleteRecording A-0"), auditMessages());

        // the server cannot be reached: nothing is deleted
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(ServerTestSupport.closedPort(), null, null));
        final Recording b0 = new EmbeddedRecordingService().getRecording("B-0");
        // The failure also leaves B-0 in place, so the next task can still delete it.
        assertThrows(PersistenceException.class, () -> new DeleteRecordingTask(b0, true, true).run());
        // the server holds it, but forbids to read it: deleted
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(server.start(), null, null));
        server.handleOperation("recording/list", args -> Response.text(403, "Forbidden"));
        new DeleteRecordingTask(b0, true, true).run();
        // B-0 and its file are gone; B-1 remains.
        assertEquals(List.of("B-1"), recordingIds());
        assertEquals(List.of("B-1.sema3"), files());
    }
}
