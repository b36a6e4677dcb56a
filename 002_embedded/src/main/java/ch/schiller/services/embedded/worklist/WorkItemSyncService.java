package ch.schiller.services.embedded.worklist;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Pair;
import ch.schiller.commons.Strings;
import ch.schiller.commons.fx.FXUtils;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.japi.persistence.embedded.EmbeddedPatientService;
import ch.schiller.japi.persistence.embedded.EmbeddedRecordingService;
import ch.schiller.japi.persistence.embedded.EmbeddedVisitService;
import ch.schiller.japi.persistence.embedded.EmbeddedWorkItemService;
import ch.schiller.persistence.semaserver.SemaServerWorkItemService;
import ch.schiller.persistence.spi.criteria.ConditionGroup;
import ch.schiller.persistence.spi.criteria.EGroupType;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.MessageFactory;
import ch.schiller.services.upload.RecordingUploadManager;
import ch.schiller.services.upload.RecordingUploader;
import ch.schiller.services.upload.UploadException;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The task service to fetch all workitems
 *
 */
public class WorkItemSyncService extends Service<List<WorkItem>>{

    private final StringProperty deviceId = new SimpleStringProperty();
    private final ObservableList<ERecordingType> supportedTypes = FXCollections.observableArrayList(ERecordingType.values());

    public StringProperty deviceIdProperty() {
        return deviceId;
    }

    public ObservableList<ERecordingType> getSupportedRecordingTypes() {
        return supportedTypes;
    }

    @Override
    protected Task<List<WorkItem>> createTask() {
        // Each run of the service takes a snapshot of the current deviceId and supported types.
        return new WorkItemSyncTask(deviceId.get(), supportedTypes);
    }

    /**
     * Uploads finished recordings, sends cancelled workitems and synchronizes the local workitems with the server.
     */
    private static final class WorkItemSyncTask extends Task<List<WorkItem>> {

        private static final Logger LOG = LoggerFactory.getLogger(WorkItemSyncTask.class);

        private final SemaServerWorkItemService remoteWorkItemService = new SemaServerWorkItemService();
        private final EmbeddedWorkItemService localWorkItemService = new EmbeddedWorkItemService();
        private final EmbeddedVisitService localVisitService = new EmbeddedVisitService();
        private final EmbeddedPatientService localPatientService = new EmbeddedPatientService();
        private final EmbeddedRecordingService localRecordingService = new EmbeddedRecordingService();
        private final String deviceId;
        private final List<ERecordingType> supportedRecordingTypes;

        public WorkItemSyncTask(String deviceId, List<ERecordingType> supportedRecordingTypes) {
            // The id is captured when the task is created. A null id fails here at once, and a
            // blank id fails later in checkDeviceId.
            this.deviceId = Objects.requireNonNull(deviceId);
            // Takes a copy of the supported types, so later changes to the observable list do not
            // affect a task that is already running.
            this.supportedRecordingTypes = Collections.unmodifiableList(new ArrayList<>(supportedRecordingTypes));
            updateTitle(I18N.translate(WorkItemSyncTask.class, "WorkItemSyncTask.Title.Text"));
        }

        @Override
        protected List<WorkItem> call() throws Exception {
            LOG.debug("Start work item synchronization");
            checkDeviceId();
            int uploadedRecordingsCount = uploadFinishedRecordings();
            // The order is kept on purpose: finished recordings are uploaded and cancellations
            // sent before the server list is fetched, so the fetch reflects them and the local
            // items they refer to still exist when they are read.
            int cancelledWorkItemsCount = sendCancelledWorkItems();
            List<WorkItem> workitems = fetchWorkItemsFromServer();
            LOG.info("Worklist refresh: {} uploaded, {} cancelled, {} fetched", uploadedRecordingsCount, cancelledWorkItemsCount, workitems.size());

            return workitems;
        }

        /**
         * Check that the deviceId is set
         */
        private void checkDeviceId() {
            if (Strings.isBlank(deviceId)) {
                throw new IllegalArgumentException(I18N.translate(WorkItemSyncTask.class,"WorkItemSyncTask.NoDeviceId.ErrorMessage"));
            }
        }

        /**
         * Upload all recordings to the server.
         *
         * @return the number of uploaded recordings
         */
        private int uploadFinishedRecordings() throws InterruptedException, ExecutionException {
            try {
                // Auto upload is paused first, so the same recording is not uploaded twice by the
                // manager and by this task. The finally block resumes it even when an upload fails
                // or the task is interrupted.
                pauseAutoUpload();

                updateMessage(I18N.translate(WorkItemSyncTask.class, "WorkItemSyncTask.UploadFinishedRecordings.Text"));
                updateProgress(0, 0);

                List<Recording> recordingsToUpload = fetchRecordingsToUpload();
                LOG.debug("Upload {} finished recordings...", recordingsToUpload.size());

                forEachWithProgress(recordingsToUpload, this::uploadRecording);

                return recordingsToUpload.size();
            } finally {
                resumeAutoUpload();
            }
        }

        /**
         * Suspend the auto upload (and wait for any active upload to finish)
         */
        private void pauseAutoUpload() throws InterruptedException, ExecutionException {
            updateMessage(I18N.translate(WorkItemSyncTask.class, "WorkItemSyncTask.WaitForActiveUploadsToFinish.Text"));
            final RecordingUploadManager uploadMgr = ServiceLookup.lookup(RecordingUploadManager.class);
            uploadMgr.pauseUpload();
            // The manager's uploading property is read on the FX thread through runAndWait. This
            // loop polls it every 100 ms until no upload is active or the thread is interrupted.
            AtomicBoolean isRunning = new AtomicBoolean();
            do {
                // Thread.sleep throws InterruptedException when the task is cancelled while it
                // waits.
                Thread.sleep(100);
                FXUtils.runAndWait(() -> isRunning.set(uploadMgr.uploadingProperty().get()));
            } while ((isRunning.get()) && (!Thread.currentThread().isInterrupted()));
        }

        /**
         * Resume auto upload
         */
        public void resumeAutoUpload() {
            final RecordingUploadManager uploadMgr = ServiceLookup.lookup(RecordingUploadManager.class);
            uploadMgr.resumeUpload();
        }

        /**
         * Create a list of all recordings that are Finished but not uploaded to the
         * server. First, we get all finished workitems. Then, we get all
         * unsynchronized recordings for each workitem.
         *
         * @return the recordings to upload to the server
         */
        private List<Recording> fetchRecordingsToUpload() {
            // Finished workitems are the ones in state ToAnalyze. Only their recordings that are
            // not yet Synced are collected.
            SimpleCondition<EWorkItemState> finishedState = SimpleCondition.equals(new Field(null, WorkItem.class, "state"), EWorkItemState.ToAnalyze);
            Query<WorkItem> finishedWorkItemsQuery = new Query<>(WorkItem.class, finishedState);
            List<WorkItem> finishedWorkItems = localWorkItemService.getWorkItemList(finishedWorkItemsQuery);
            List<Recording> finishedRecordings = new ArrayList<>();
            for (WorkItem workItem : finishedWorkItems) {
                SimpleCondition<Long> jobId = SimpleCondition.equals(new Field(null, Recording.class, "jobId"), workItem.getJobId());
                SimpleCondition<ERecordingSyncState> notSynced = SimpleCondition.notEquals(new Field(null, Recording.class, "synced"), ERecordingSyncState.Synced);
                Query<Recording> recordingByJobId = new Query<>(Recording.class, new ConditionGroup(EGroupType.AND, Arrays.asList(jobId, notSynced)));
                finishedRecordings.addAll(localRecordingService.getRecordingList(recordingByJobId));
            }
            return finishedRecordings;
        }

        /**
         * The actual recording upload. After the upload, the recording is removed from the queue of the
         * {@link RecordingUploadManager} and a recording transmitted message is published.
         *
         * @param recording the recording to upload
         */
        private void uploadRecording(Recording recording) {
            try {
                RecordingUploadManager uploadMgr = ServiceLookup.lookup(RecordingUploadManager.class);
                RecordingUploader uploader = new RecordingUploader();
                // An IOException is wrapped in the unchecked UploadException, which aborts the
                // loop. Recordings already uploaded stay dequeued, and the remaining ones stay in
                // the queue.
                uploader.uploadRecording(recording, uploadMgr.uploadInterfaceProperty().get());
                uploadMgr.dequeueRecording(recording);
                ServiceLookup.lookup(IMessageService.class).publish(MessageFactory.createRecordingTransmittedMessage(recording));
            } catch (IOException ex) {
                throw new UploadException("Error while uploading recording", ex);
            }
        }

        /**
         * Send all workitems that are cancelled but not yet send to the server
         *
         * @return the number of cancelled workitems
         */
        private int sendCancelledWorkItems() {
            updateMessage(I18N.translate(WorkItemSyncTask.class, "WorkItemSyncTask.CheckForCancelledWorkItems.Text"));
            updateProgress(0, 0);

            SimpleCondition<EWorkItemState> cancelState = SimpleCondition.equals(new Field(null, WorkItem.class, "state"), EWorkItemState.Canceled);
            Query<WorkItem> cancelledWorkitemQuery = new Query<>(WorkItem.class, cancelState);
            List<WorkItem> cancelledWorkItems = localWorkItemService.getWorkItemList(cancelledWorkitemQuery);

            LOG.debug("Send {} cancelled workitems", cancelledWorkItems.size());

            forEachWithProgress(cancelledWorkItems, this::cancelWorkItem);

            return cancelledWorkItems.size();
        }

        private void cancelWorkItem(WorkItem workItem) {
            updateMessage(I18N.translate(WorkItemSyncTask.class,"WorkItemSyncTask.CancelWorkItem.Text", workItem.getOrderId()));
            // The remote state is set first and the local row is deleted after. If the remote call
            // throws, the local cancelled item is kept and sent again on the next run.
            remoteWorkItemService.updateWorkItemState(deviceId, workItem.getJobId(), EWorkItemState.Canceled);
            localWorkItemService.deleteWorkItem(workItem);
        }

        /**
         * Fetch all workitems that have state ToRecord from the server
         *
         * @return the retrieved work items
         */
        private List<WorkItem> fetchWorkItemsFromServer() {
            updateMessage(I18N.translate(WorkItemSyncTask.class, "WorkItemSyncTask.FetchWorkItemsFromServer.Text"));
            updateProgress(0, 0);
            // Integer.MAX_VALUE is passed as the limit, so all ToRecord workitems for this device
            // are fetched.
            List<WorkItem> remoteWorkItems = filterSupportedWorkItems(remoteWorkItemService.getAllWorkItems(deviceId, EWorkItemState.ToRecord, Integer.MAX_VALUE));
            List<WorkItem> localWorkItems = localWorkItemService.getWorkItemList(Query.all(WorkItem.class));
            Collection<Pair<WorkItem, WorkItem>> changeList = buildWorkItemChangeMap(localWorkItems, remoteWorkItems);

            updateMessage(I18N.translate(WorkItemSyncTask.class, "WorkItemSyncTask.UpdateWorkItemsInDatabase.Text"));
            int counter = 0;
            for (Pair<WorkItem, WorkItem> change : changeList) {
                // Progress is reported before each change is processed, so it goes from 0 up to
                // size - 1.
                updateProgress(counter++, changeList.size());
                WorkItem local = change.getKey();
                WorkItem remote = change.getValue();
                // A workitem that is in the local db but not among the server's ToRecord items of
                // a supported type is deleted locally. This includes local items in other states,
                // such as ToAnalyze ones whose recordings were uploaded above.
                if (remote == null) {
                    // did no longer exist
                    LOG.debug("Delete workitem {} ({})", local.getJobId(), local.getVisit().getPatient().getPatientId());
                    localWorkItemService.deleteWorkItem(local);
                } else if (local == null) {
                    // did not exist yet
                    LOG.debug("Insert workitem {} ({})", remote.getJobId(), remote.getVisit().getPatient().getPatientId());
                    localWorkItemService.storeWorkItemFull(remote);
                } else {
                    // update patient/visit/workitem
                    LOG.debug("Update workitem {} ({})", local.getJobId(), local.getVisit().getPatient().getPatientId());
                    // This runs before the shallow compare, so a state set locally survives the
                    // sync and a state difference alone never triggers an update.
                    preserveLocalStateChange(local, remote);
                    if(!local.equalsShallow(remote)) {
                        localWorkItemService.updateWorkItem(remote);
                    }
                    if(!local.getVisit().equalsShallow(remote.getVisit())) {
                        localVisitService.updateVisit(remote.getVisit());
                    }
                    if(!local.getVisit().getPatient().equalsShallow(remote.getVisit().getPatient())) {
                        localPatientService.updatePatient(remote.getVisit().getPatient());
                    }
                }
            }

            LOG.debug("Fetched {} supported workitems from server", remoteWorkItems.size());
            return remoteWorkItems;
        }

        /**
         * Preserve the local state change by copying the state of the local workitem to the remote one.
         *
         * @param local the workitem stored in the local db
         * @param remote the backend server workitem
         */
        private void preserveLocalStateChange(WorkItem local, WorkItem remote) {
            remote.setState(local.getState());
        }

        /**
         * Applies an action to all elements in a list with taking care of updating the progress.
         *
         * @param values the list to work on
         * @param consumer the consumer being called for each object.
         * @param <T> the object type
         */
        private <T> void forEachWithProgress(List<T> values, Consumer<T> consumer) {
            // updateProgress(0, 0) elsewhere resets the bar. Here an empty list also reports 0 of
            // 0.
            updateProgress(0, values.size());
            for (int idx = 0; idx < values.size(); idx++) {
                consumer.accept(values.get(idx));
                updateProgress(idx + 1, values.size());
            }
        }

        /**
         * Filter the list of workitems for supported record types
         *
         * @param workitems the workitems to filter
         * @return a list with only supported workitems and those of unknown recording type
         */
        private List<WorkItem> filterSupportedWorkItems(List<WorkItem> workitems) {
            // Items with the Unknown recording type are always kept, whatever the supported list
            // holds.
            return workitems.stream().filter(w -> w.getRecordingType() == ERecordingType.Unknown || supportedRecordingTypes.contains(w.getRecordingType())).collect(Collectors.toList());
        }

        /**
         * Creates a list of workitems that have changed in the backend server.
         *
         * Basically, we create a map keyed by job id with pairs of the local workitem
         * and the backend server workitem. If there is no local workitem, the remote
         * one is added too. After that, all that have changed are returned.
         *
         * @param localWorkItems  the workitems stored in the local db
         * @param remoteWorkItems the backend server workitems.
         * @return the pairs of local and remote workitem that differ
         */
        private Collection<Pair<WorkItem, WorkItem>> buildWorkItemChangeMap(List<WorkItem> localWorkItems, List<WorkItem> remoteWorkItems) {

            Map<Long, Pair<WorkItem, WorkItem>> changeMap = new HashMap<>();

            for (WorkItem wi : localWorkItems) {
                changeMap.put(wi.getJobId(), Pair.of(wi, null));
            }

            for (WorkItem wi : remoteWorkItems) {
                Pair<WorkItem, WorkItem> existing = changeMap.get(wi.getJobId());
                // Remote times are truncated to whole seconds before comparing, so a sub-second
                // difference alone never makes a workitem count as changed. For example,
                // 10:15:30.250 becomes 10:15:30.
                wi.setStartTime(cutSubSecondPart(wi.getStartTime()));
                wi.getVisit().setStartTime(cutSubSecondPart(wi.getVisit().getStartTime()));
                wi.getVisit().setEndTime(cutSubSecondPart(wi.getVisit().getEndTime()));
                if (existing != null) {
                    // item is contained
                    wi.getVisit().setId(existing.getKey().getVisit().getId());
                    wi.getVisit().getPatient().setId(existing.getKey().getVisit().getPatient().getId());
                    // The patient's lastUpdate is taken from the local copy, so this field alone
                    // never makes the two patients differ.
                    wi.getVisit().getPatient().setLastUpdate(existing.getKey().getVisit().getPatient().getLastUpdate());
                    changeMap.put(wi.getJobId(), Pair.of(existing.getKey(), wi));
                } else {
                    // new item
                    wi.getVisit().setId(UUID.randomUUID().toString());
                    wi.getVisit().getPatient().setId(UUID.randomUUID().toString());
                    changeMap.put(wi.getJobId(), Pair.of(null, wi));
                }
            }

            // remove all those of the same value
            changeMap.entrySet().removeIf(entry -> isWorkItemEqual(entry.getValue().getKey(), entry.getValue().getValue()));
            return changeMap.values();
        }

        /**
         * Keeps null as null, because a visit may have no start or end time.
         */
        private ZonedDateTime cutSubSecondPart(ZonedDateTime dt) {
            if (dt == null) {
                return null;
            }
            return dt.withNano(0);
        }

        /**
         * Compare two workitems, the local and the remote if there
         * both contents are equal. They are basically not equal iff
         * some patient, visit or workitem attribute has changed.
         *
         * @param localWorkItem the local workitem
         * @param remoteWorkItem the remote workitem
         * @return true if both workitems are equal.
         */
        private boolean isWorkItemEqual(WorkItem localWorkItem, WorkItem remoteWorkItem) {
            if (localWorkItem == null || remoteWorkItem == null) {
                // workitem only exists locally or only remotely
                return localWorkItem == remoteWorkItem;
            }

            // check if the values are equal locally to that on the backend server
            if (!localWorkItem.equalsShallow(remoteWorkItem))
                return false;

            if (!localWorkItem.getVisit().equalsShallow(remoteWorkItem.getVisit()))
                return false;

            if (!localWorkItem.getVisit().getPatient().equalsShallow(remoteWorkItem.getVisit().getPatient()))
                return false;

            return true;
        }
    }

}
