/*
 * Tests the work list services against the embedded work item store and a DataServer.
 * WorkItemLoaderService reads the local items, WorkItemSyncService merges the server's items for
 * one device into the store, and CancelWorkItemsService cancels a selection. Services a test adds
 * to ServiceLookup go through register, so tearDown removes exactly those, then clears the shared
 * database and the server connections and stops the server. run is the single way a service is
 * started and awaited, so a failure shows up as the cause of an ExecutionException.
 */
package ch.schiller.services.embedded.worklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.japi.persistence.embedded.EmbeddedAuditMessageService;
import ch.schiller.japi.persistence.embedded.EmbeddedDatabase;
import ch.schiller.japi.persistence.embedded.EmbeddedRecordingService;
import ch.schiller.japi.persistence.embedded.EmbeddedStorageManager;
import ch.schiller.japi.persistence.embedded.EmbeddedWorkItemService;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.SemaServerServices;
import ch.schiller.services.messaging.EMessageType;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.Message;
import ch.schiller.services.messaging.MessageService;
import ch.schiller.services.upload.RecordingUploadManager;
import ch.schiller.services.upload.SchillerServerUploadInterface;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local work list, its sync with the data server and cancelling a selection. */
class WorkListTest {

    /**
     * Whole seconds only, so START equals a stored time once the sync has cut the server's
     * sub-second part.
     */
    private static final ZonedDateTime START = ZonedDateTime.now().withNano(0);

    @TempDir
    Path folder;

    private final DataServer server = new DataServer();
    private final EmbeddedWorkItemService store = new EmbeddedWorkItemService();
    /**
     * Everything this test added to ServiceLookup, removed again in tearDown.
     */
    private final List<Object> registered = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        FxToolkit.start();
        // Every test needs the message service and the upload manager; the manager is built on the
        // FX thread.
        register(new MessageService(), FxToolkit.call(RecordingUploadManager::new));
    }

    @AfterEach
    void tearDown() {
        registered.forEach(ServiceLookup::remove);
        EmbeddedDatabase.clear();
        ServerConnectionUtil.clearServerConnections();
        server.stop();
    }

    private void register(final Object... services) {
        for (final Object service : services) {
            ServiceLookup.add(service);
            registered.add(service);
        }
    }

    private void connect(final int port) {
        // The connection carries no user name or password.
        ServerConnectionUtil.createOrUpdateConnection(new ServerConnectionConfig("https", "127.0.0.1", port, "/SemaServer", null, null));
    }

    /** A work item of DEV-1 with its visit and patient, all with ids. */
    private static WorkItem workItem(final long jobId, final String lastname, final EWorkItemState state,
                                     final ERecordingType type) {
        final Patient patient = new Patient();
        patient.setId("patient-" + jobId);
        patient.setPatientId("P-" + jobId);
        patient.setLastname(lastname);
        final Visit visit = new Visit();
        visit.setId("visit-" + jobId);
        visit.setVisitId("V-" + jobId);
        visit.setPatient(patient);
        patient.getVisits().add(visit);
        final WorkItem workItem = new WorkItem();
        workItem.setJobId(jobId);
        workItem.setOrderId("O-" + jobId);
        workItem.setDeviceId("DEV-1");
        workItem.setState(state);
        workItem.setRecordingType(type);
        workItem.setStartTime(START);
        workItem.setVisit(visit);
        return workItem;
    }

    private static WorkItem workItem(final long jobId, final String lastname, final EWorkItemState state) {
        return workItem(jobId, lastname, state, ERecordingType.RestingECG);
    }

    /** The local work items as "jobId lastname state". */
    private List<String> localWorkItems() {
        // Sorted as strings; with single-digit job ids this is job order.
        return store.getWorkItemList(Query.all(WorkItem.class)).stream()
                .map(w -> w.getJobId() + " " + w.getVisit().getPatient().getLastname() + " " + w.getState())
                .sorted().collect(Collectors.toList());
    }

    /** Starts the service on the FX thread and waits for its end; returns its value or fails with its exception. */
    private static <T> T run(final Service<T> service) throws Exception {
        // The handlers are attached before start within one FX task, and a failure reaches the
        // caller as an ExecutionException whose cause is the service's exception.
        final CompletableFuture<T> done = new CompletableFuture<>();
        FxToolkit.run(() -> {
            service.setOnSucceeded(e -> done.complete(service.getValue()));
            service.setOnFailed(e -> done.completeExceptionally(service.getException()));
            service.start();
        });
        return done.get(30, TimeUnit.SECONDS);
    }

    private static List<Long> jobIds(final List<WorkItem> workItems) {
        return workItems.stream().map(WorkItem::getJobId).collect(Collectors.toList());
    }

    @Test
    void loadsTheLocalWorkItems() throws Exception {
        store.storeWorkItemFull(workItem(1, "Muster", EWorkItemState.ToRecord));
        store.storeWorkItemFull(workItem(2, "Meier", EWorkItemState.ToAnalyze));

        final List<WorkItem> loaded = run(new WorkItemLoaderService());

        // Loaded in job order, with visit and patient attached.
        assertEquals(List.of(1L, 2L), jobIds(loaded));
        assertEquals("Meier", loaded.get(1).getVisit().getPatient().getLastname());
    }

    @Test
    void mergesTheServerWorkItemsIntoTheLocalStore() throws Exception {
        // The server has job 1 new, job 2 with a new name, job 4 and job 5 of another device; the
        // store has job 2, job 3 that the server lacks, and job 4 already cancelled.
        server.addWorkItem(workItem(1, "New", EWorkItemState.ToRecord));
        server.addWorkItem(workItem(2, "Changed", EWorkItemState.ToRecord));
        server.addWorkItem(workItem(4, "Cancelled", EWorkItemState.ToRecord));
        final WorkItem otherDevice = workItem(5, "Other", EWorkItemState.ToRecord);
        otherDevice.setDeviceId("DEV-2");
        server.addWorkItem(otherDevice);
        store.storeWorkItemFull(workItem(2, "Unchanged", EWorkItemState.ToRecord));
        store.storeWorkItemFull(workItem(3, "Gone", EWorkItemState.ToRecord));
        store.storeWorkItemFull(workItem(4, "Cancelled", EWorkItemState.Canceled));
        connect(server.start());

        final WorkItemSyncService service = new WorkItemSyncService();
        service.deviceIdProperty().set("DEV-1");
        // Job 5 belongs to DEV-2 and is filtered out, job 4 is locally cancelled, and job 3 is
        // gone from the server, so only jobs 1 and 2 remain.
        assertEquals(List.of(1L, 2L), jobIds(run(service)));

        assertEquals(List.of("1 New ToRecord", "2 Changed ToRecord"), localWorkItems());
        // The local cancellation of job 4 is passed to the server.
        assertEquals(EWorkItemState.Canceled, server.getWorkItem(4L).getState());
    }

    @Test
    void cancelsTheSelectedWorkItems() throws Exception {
        // The cancel service uses the store, the audit service and the audit message factory
        // through ServiceLookup.
        register(store, new EmbeddedAuditMessageService(), new AuditMessageFactory("DEV-1"));
        for (long jobId = 1; jobId <= 3; jobId++) {
            store.storeWorkItemFull(workItem(jobId, "Muster", EWorkItemState.ToRecord));
        }
        // Copy-on-write, because messages can be added from another thread while the test reads
        // the list.
        final List<EWorkItemState> published = new CopyOnWriteArrayList<>();
        final Consumer<Message<WorkItem>> listener = message -> published.add(message.getPayload().getState());
        final IMessageService messages = ServiceLookup.lookup(IMessageService.class);
        messages.addListener(EMessageType.WorkItemCancelled, listener);

        final CancelWorkItemsService service = new CancelWorkItemsService();
        service.getWorkItems().setAll(store.getWorkItemByJobId(1L), store.getWorkItemByJobId(3L));
        // Only the selected jobs 1 and 3 are returned and cancelled; job 2 keeps ToRecord.
        assertEquals(List.of(1L, 3L), jobIds(run(service)));

        assertEquals(List.of("1 Muster Canceled", "2 Muster ToRecord", "3 Muster Canceled"), localWorkItems());
        // A new audit service instance reads the same shared database and finds one CancelWorkItem
        // entry for each cancelled job.
        assertEquals(List.of("CancelWorkItem 1", "CancelWorkItem 3"), new EmbeddedAuditMessageService()
                .getAuditMessageList(Query.all(AuditMessage.class)).stream()
                .map(m -> m.getObjectOperation() + " " + m.getObjectId()).collect(Collectors.toList()));
        FxToolkit.run(() -> messages.removeListener(EMessageType.WorkItemCancelled, listener));
        // Two messages, each carrying its work item already in the Canceled state.
        assertEquals(List.of(EWorkItemState.Canceled, EWorkItemState.Canceled), published);
    }

    @Test
    void syncRules() throws Exception {
        // a finished item's recordings are uploaded first; its local state survives the sync
        final WorkItem finished = workItem(1, "Old", EWorkItemState.ToAnalyze);
        final Recording recording = new Recording();
        recording.setId("R1");
        recording.setJobId(1L);
        final RecordingFile file = new RecordingFile();
        file.setFilename("R1.sema3");
        file.setFileFormat(EFileFormat.SEMA3);
        recording.getRecordingFiles().add(file);
        recording.setVisit(finished.getVisit());
        finished.getVisit().getRecordings().add(recording);
        // The recording's file must exist in the folder the storage manager serves for the upload
        // to find it.
        Files.write(folder.resolve("R1.sema3"), new byte[] {1});
        store.storeWorkItemFull(finished);
        // Same job 1 on the server but with another name and the ToRecord state.
        final WorkItem renamed = workItem(1, "New", EWorkItemState.ToRecord);
        // sub-second parts of the server's times are cut
        renamed.setStartTime(START.withNano(250_000_000));
        server.addWorkItem(renamed);
        // only supported types and those of unknown type are taken
        server.addWorkItem(workItem(2, "Spiro", EWorkItemState.ToRecord, ERecordingType.Spirometry));
        server.addWorkItem(workItem(3, "Unknown", EWorkItemState.ToRecord, ERecordingType.Unknown));
        final EmbeddedRecordingService recordings = new EmbeddedRecordingService();
        // The storage manager serves files from the temporary folder; these services are used by
        // the upload that runs during the sync.
        register(recordings, new EmbeddedStorageManager(folder), new SemaServerServices());
        FxToolkit.run(() -> ServiceLookup.lookup(RecordingUploadManager.class).uploadInterfaceProperty().set(new SchillerServerUploadInterface()));
        connect(server.start());

        final WorkItemSyncService service = new WorkItemSyncService();
        service.deviceIdProperty().set("DEV-1");
        // Only RestingECG is supported, so job 2's Spirometry is dropped while job 3 of Unknown
        // type is kept.
        FxToolkit.run(() -> service.getSupportedRecordingTypes().setAll(ERecordingType.RestingECG));
        assertEquals(List.of(1L, 3L), jobIds(run(service)));

        // The finished item's single file is exported to the server before the merge, and its
        // recording is then marked Synced.
        assertEquals(List.of("R1.sema3"), server.getExports().stream().map(DataServer.Export::fileName).collect(Collectors.toList()));
        assertEquals(ERecordingSyncState.Synced, recordings.getRecording("R1").getSynced());
        // Job 1 takes the server's name New but keeps its local ToAnalyze state.
        assertEquals(List.of("1 New ToAnalyze", "3 Unknown ToRecord"), localWorkItems());
        // The server's START plus 0.25 s comes back as START.
        assertEquals(START, store.getWorkItemByJobId(1L).getStartTime());

        // no device id or no server: refused, nothing changes
        final WorkItemSyncService blank = new WorkItemSyncService();
        blank.deviceIdProperty().set(" ");
        // A blank device id makes the task fail with IllegalArgumentException.
        assertInstanceOf(IllegalArgumentException.class, assertThrows(ExecutionException.class, () -> run(blank)).getCause());
        // With no device id at all, start itself throws on the FX thread.
        FxToolkit.call(() -> assertThrows(NullPointerException.class, new WorkItemSyncService()::start));
        server.stop();
        final WorkItemSyncService unreachable = new WorkItemSyncService();
        unreachable.deviceIdProperty().set("DEV-1");
        // With the server stopped the sync fails with a PersistenceException, and the check below
        // shows the store unchanged.
        assertInstanceOf(PersistenceException.class, assertThrows(ExecutionException.class, () -> run(unreachable)).getCause());
        assertEquals(List.of("1 New ToAnalyze", "3 Unknown ToRecord"), localWorkItems());
    }
}
