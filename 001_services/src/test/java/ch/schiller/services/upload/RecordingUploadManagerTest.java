/*
 * Tests the recording upload path against a local data server and a local link server, with
 * recordings held in an embedded store inside a temporary folder. RecordingUploadManager takes
 * queued recordings, uploads each through an IUploadInterface and records a result, while the
 * store's sync state moves to Synced or SyncFailed. RecordingUploader is also called directly, so
 * that single failures surface as exceptions. Setup starts the FX toolkit and registers the local
 * store. tearDown undoes the link enablement, the port system property, the store registration,
 * the static server connections and both servers, so later tests start clean.
 */
package ch.schiller.services.upload;

import static ch.schiller.services.FxToolkit.await;
import static ch.schiller.services.StoreTestSupport.auditMessages;
import static ch.schiller.services.StoreTestSupport.storePatient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.japi.persistence.embedded.EmbeddedRecordingService;
import ch.schiller.schillerlink.client.SchillerLinkManager;
import ch.schiller.schillerlink.standin.LinkServer;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.SemaServerServices;
import ch.schiller.services.ServerTestSupport;
import ch.schiller.services.StoreTestSupport;
import ch.schiller.standin.StandInServer.Response;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queued recordings go one at a time to the data server or the link server; the sync state follows the result. */
class RecordingUploadManagerTest {

    /**
     * Holds the store data and the exported files of one test.
     */
    @TempDir
    Path folder;

    /**
     * Neither server is started here; tests that need one start it and use the port it returns.
     */
    private final DataServer dataServer = new DataServer();
    private final LinkServer linkServer = new LinkServer();
    /**
     * The link tests set its device id and enabled flag; tearDown disables it again.
     */
    private final SchillerLinkManager link = new SchillerLinkManager();
    /**
     * Reads recordings and their sync state from the store registered in setUp.
     */
    private final EmbeddedRecordingService store = new EmbeddedRecordingService();
    /**
     * The registrations that tearDown hands back to unregister.
     */
    private List<Object> registered;

    @BeforeEach
    void setUp() {
        // The manager and its properties belong to the FX thread, so the toolkit must be running
        // first.
        FxToolkit.start();
        registered = StoreTestSupport.registerLocalStore(folder);
    }

    @AfterEach
    void tearDown() {
        // Each reset removes state a test may have left behind: the link target, the port
        // property, the store, the connections and the servers.
        link.enabledProperty().set(false);
        System.clearProperty(SchillerLinkManager.PORT_PROPERTY);
        StoreTestSupport.unregister(registered);
        ServerConnectionUtil.clearServerConnections();
        dataServer.stop();
        linkServer.stop();
    }

    /**
     * Built on the FX thread and marked available from the start, so queued recordings are
     * processed without waiting for an availability change.
     */
    private RecordingUploadManager manager(final IUploadInterface target) throws Exception {
        return FxToolkit.call(() -> {
            final RecordingUploadManager manager = new RecordingUploadManager();
            manager.uploadInterfaceProperty().set(target);
            manager.serverAvailableProperty().set(true);
            return manager;
        });
    }

    /**
     * Wraps the checked exception of FxToolkit.call, so a check on FX state fits a plain boolean
     * condition for await.
     */
    private static boolean onFx(final Supplier<Boolean> condition) {
        try {
            return FxToolkit.call(condition);
        } catch (final Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private ERecordingSyncState syncState(final String id) {
        // Read fresh from the store on each call, so polling sees the state the uploader wrote.
        return store.getRecording(id).getSynced();
    }

    @Test
    void uploadsQueuedRecordingsToTheDataServer() throws Exception {
        // Three recordings of patient A, with the ids A-0, A-1 and A-2 used below.
        storePatient("A", folder, 3, 2, 1);
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(dataServer.start(), null, null));
        // the server has A-2 already: a duplicate counts as synced
        new SemaServerServices().doExport(new PatientItemDTO(store.getRecording("A-2")), folder.resolve("A-2.sema3"));

        final RecordingUploadManager manager = manager(new SchillerServerUploadInterface());
        // The recordings are fetched first and then queued on the FX thread.
        final List<Recording> recordings = StoreTestSupport.recordingIds().stream().map(store::getRecording).collect(Collectors.toList());
        FxToolkit.run(() -> recordings.forEach(manager::queueRecording));
        // Every id must reach Synced, including A-2, whose copy was already on the server.
        await(() -> StoreTestSupport.recordingIds().stream().allMatch(id -> syncState(id) == ERecordingSyncState.Synced));
        // the newest queued first
        assertEquals(List.of("A-2.sema3", "A-1.sema3", "A-0.sema3"),
                dataServer.getExports().stream().map(DataServer.Export::fileName).collect(Collectors.toList()));
        // Index 1 is A-1, the first recording the manager sent, and it carries the patient id P-A.
        assertEquals("P-A", dataServer.getExports().get(1).patientItem().getPatientId());
        // the audit message is stored after the sync state
        await(() -> auditMessages().size() == 2);
        // There is no entry for A-2, whose copy was already on the server.
        assertEquals(List.of("UploadRecording A-1", "UploadRecording A-0"), auditMessages());
        // Three results, the duplicate included, and an empty queue mean the manager has finished.
        await(() -> onFx(() -> manager.getUnmodifiableUploadResults().size() == 3
                && manager.getUnmodifiableUploadQueue().isEmpty()));
    }

    @Test
    void uploadsToTheLinkServerAlsoWhenSyncedAlready() throws Exception {
        storePatient("A", folder, 1);
        // The link server's port goes into this system property, which tearDown clears.
        System.setProperty(SchillerLinkManager.PORT_PROPERTY, String.valueOf(linkServer.start()));
        link.deviceIdProperty().set("DEV-7");
        link.enabledProperty().set(true);

        final RecordingUploadManager manager = manager(new SchillerLinkUploadInterface());
        manager.queueRecording(store.getRecording("A-0"));
        // The first upload moves A-0 to Synced.
        await(() -> syncState("A-0") == ERecordingSyncState.Synced);
        await(() -> onFx(() -> manager.getUnmodifiableUploadQueue().isEmpty()));
        // a copy that no longer matches the store: what is stored is uploaded
        final Recording stale = store.getRecording("A-0");
        stale.getVisit().getPatient().setPatientId("P-old");
        // Queued again although it is already Synced; the link target uploads it anyway.
        manager.queueRecording(stale);
        // A second export shows that the Synced state did not stop the upload.
        await(() -> linkServer.getExports().size() == 2);
        await(() -> onFx(() -> manager.getUnmodifiableUploadQueue().isEmpty()));
        final LinkServer.Export export = linkServer.getExports().get(1);
        assertEquals("DEV-7", export.deviceId());
        assertEquals("A-0.sema3", export.fileName());
        // P-A rather than P-old: the data sent comes from the store, not from the queued object.
        assertEquals("P-A", export.patientItem().getPatientId());
    }

    @Test
    void failedUploads() throws Exception {
        storePatient("A", folder, 2, 1);
        // Used without a manager, so each failure surfaces as a thrown UploadException.
        final RecordingUploader uploader = new RecordingUploader();
        // without a SEMA3 file nothing is sent and the state stays
        final Recording withoutFile = store.getRecording("A-1");
        // Emptying the file list of this fetched copy leaves the uploader nothing to send.
        withoutFile.getRecordingFiles().clear();
        assertThrows(UploadException.class, () -> uploader.uploadRecording(withoutFile, new SchillerServerUploadInterface()));
        // No attempt was made, so the state stays unset rather than being marked failed.
        assertNull(syncState("A-1"));

        // targets that cannot be reached
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(ServerTestSupport.closedPort(), null, null));
        assertFalse(new SchillerServerUploadInterface().isServerAvailable());
        assertThrows(UploadException.class, () -> uploader.uploadRecording(store.getRecording("A-0"), new SchillerServerUploadInterface()));
        // The failed attempt is written to the store as SyncFailed.
        assertEquals(ERecordingSyncState.SyncFailed, syncState("A-0"));
        // Removed, so the next step depends only on the link target.
        ServerConnectionUtil.clearServerConnections();
        System.setProperty(SchillerLinkManager.PORT_PROPERTY, String.valueOf(ServerTestSupport.closedPort()));
        link.enabledProperty().set(true);
        assertFalse(new SchillerLinkUploadInterface().isServerAvailable());
        assertThrows(UploadException.class, () -> uploader.uploadRecording(store.getRecording("A-1"), new SchillerLinkUploadInterface()));
        assertEquals(ERecordingSyncState.SyncFailed, syncState("A-1"));

        // the manager keeps a recording queued and retries while the target cannot be reached
        final AtomicInteger asked = new AtomicInteger();
        // The real link target, still pointed at the closed port.
        final IUploadInterface linkTarget = new SchillerLinkUploadInterface();
        final RecordingUploadManager retrying = manager(new IUploadInterface() {
            @Override
            public boolean isServerAvailable() {
                // Counting availability checks shows that the manager keeps asking while the
                // target is down.
                asked.incrementAndGet();
                return linkTarget.isServerAvailable();
            }

            @Override
            public void uploadRecording(final Recording recording, final Path recordingPath) {
                linkTarget.uploadRecording(recording, recordingPath);
            }
        });
        retrying.queueRecording(store.getRecording("A-0"));
        // More than two checks: the manager has asked at least three times without giving up.
        await(() -> asked.get() > 2);
        // Pausing stops the retries, so the queue can be inspected.
        retrying.pauseUpload();
        await(() -> onFx(() -> !retrying.uploadingProperty().get()));
        // The recording stays queued, and no result is produced while the target cannot be
        // reached.
        assertEquals(1, FxToolkit.call(() -> retrying.getUnmodifiableUploadQueue().size()));
        assertTrue(FxToolkit.call(() -> retrying.getUnmodifiableUploadResults().isEmpty()));

        // a refused upload is a failed result
        link.enabledProperty().set(false);
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(dataServer.start(), null, null));
        // Each insert is answered with HTTP 500, so the server is reachable but refuses the
        // upload.
        dataServer.handleOperation("storage/insert", args -> Response.text(500, "Disk full"));
        final RecordingUploadManager manager = manager(new SchillerServerUploadInterface());
        manager.queueRecording(store.getRecording("A-0"));
        // Waits for the failed flag, since no Synced state will come.
        await(() -> onFx(() -> manager.hasFailedUploads().get()));
        assertInstanceOf(UploadException.class, FxToolkit.call(() -> manager.getUnmodifiableUploadResults().get(0).getException()));
        assertEquals(ERecordingSyncState.SyncFailed, syncState("A-0"));
    }
}
