package ch.schiller.services.recordings;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.SimpleRecording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.criteria.ConditionGroup;
import ch.schiller.persistence.spi.criteria.EGroupType;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.persistence.spi.storage.IStorageManager;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.services.SemaServerServices;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.MessageFactory;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes one recording.
 * Removes the recording (and, if requested, its otherwise empty patient) from the database and stores a delete audit message
 */
public class DeleteRecordingTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(DeleteRecordingTask.class);

    private final Recording recording;
    private final boolean deleteEmptyParents;
    private final boolean checkOnSemaServer;

    /**
     * Construct the task for a given recording
     *
     * @param recording the recording to delete, either from sema-server or local
     * @param deleteEmptyParents the parents of the recording will be deleted if the recording is their only child
     * @param checkOnSemaServer Set to true if it's only allowed to delete the recording if it is present on the sema server, otherwise false.
     */
    public DeleteRecordingTask(final Recording recording, final boolean deleteEmptyParents, final boolean checkOnSemaServer) {
        // Fails at construction rather than later inside run().
        this.recording = Objects.requireNonNull(recording);
        this.deleteEmptyParents = deleteEmptyParents;
        this.checkOnSemaServer = checkOnSemaServer;
    }

    /**
     * Deletes a recording with all its references: the recording (or its otherwise empty patient) from the database, a delete audit message,
     * files from the disk and publishes a message to signal that the recording has been deleted.
     */
    @Override
    public void run() {
        if (isDeleteAllowed()) {
            // we have to get the list of existing files first
            final Set<RecordingFile> recordingFiles = new HashSet<>(recording.getRecordingFiles());
            removeRecordFromDatabase();
            // Files go only after the database delete, so a failed delete leaves the files in
            // place for the still-listed recording.
            deleteFilesFromFilesystem(recordingFiles);
            ServiceLookup.lookupOptional(IMessageService.class)
                    .ifPresent(ms -> ms.publish(MessageFactory.createRecordingDeletedMessage(recording)));
        }
    }

    private boolean isDeleteAllowed() {
        try {
            // check if the recording is available on the sema-server
            if (!checkOnSemaServer || isRecordingOnSemaServer()) {
                return true;
            }
            LOG.error("The recording to delete [{} ({})] is not present on the server",
                    recording.getId(), recording.getStartTime().format(DateTimeFormatter.ISO_DATE_TIME));
        } catch (final PersistenceException ex) {
            // Any persistence failure other than an HTTP 403 from the server propagates, and
            // nothing is deleted.
            if (!isForbiddenException(ex)) {
                throw ex;
            }
            // if we are not allowed to open the recording, we can delete it
            return true;
        }
        return false;
    }

    private boolean isForbiddenException(final PersistenceException ex) {
        final Throwable cause = ex.getCause();
        return cause instanceof WebServiceException && ((WebServiceException) cause).getStatusCode() == 403;
    }

    /**
     * Removes the recording from the database.
     */
    private void removeRecordFromDatabase() {
        if (!deleteEmptyParents) {
            ServiceLookup.lookup(IRecordingService.class).deleteRecording(recording);
        } else {
            // The patient is reloaded so the "only child" test uses the stored state rather than
            // the possibly stale graph held by the recording.
            final Patient refreshedPatient = ServiceLookup.lookup(IPatientService.class).getPatientByUID(recording.getVisit().getPatient().getId());
            final Visit refreshedVisit = refreshedPatient != null ? refreshedPatient.getVisitByUUID(recording.getVisit().getId()) : null;
            // The whole patient is deleted only if it has exactly one visit holding exactly this
            // one recording. A missing patient or visit falls back to deleting just the recording.
            if (refreshedVisit != null && refreshedVisit.getRecordings().contains(recording) &&
                    refreshedVisit.getRecordings().size() == 1 && refreshedPatient.getVisits().size() == 1) {
                ServiceLookup.lookup(IPatientService.class).deletePatient(recording.getVisit().getPatient());
            } else {
                ServiceLookup.lookup(IRecordingService.class).deleteRecording(recording);
            }

        }
        // The audit message is written after either kind of delete, and only when an audit service
        // is registered.
        ServiceLookup.lookupOptional(IAuditMessageService.class)
                .ifPresent(service -> service.storeAuditMessage(ServiceLookup.lookup(AuditMessageFactory.class).createDeleteRecordingAuditMessage(recording)));
    }

    /**
     * Deletes all recording files from the recording from the filesystem (regardless of the file format)
     */
    private void deleteFilesFromFilesystem(final Set<RecordingFile> recordingFiles) {
        final IStorageManager storageManager = ServiceLookup.lookup(IStorageManager.class);
        recordingFiles.forEach(storageManager::deleteFile);
    }

    private boolean isRecordingOnSemaServer() {
        // Every SEMA3 file name must match one server recording (AND). If there are no SEMA3
        // files, the group is empty, and how the server treats it is up to SemaServerServices.
        final Set<SimpleCondition<String>> recordingFilesCriteria = recording.getRecordingFilesByFileFormat(EFileFormat.SEMA3).stream()
                .map(f -> SimpleCondition.<String>equals(new Field<>("recordingFiles", RecordingFile.class, "filename"), f.getFilename()))
                .collect(Collectors.toSet());
        final ConditionGroup filter = new ConditionGroup(EGroupType.AND, recordingFilesCriteria);
        final Query<Recording> recordingQuery = new Query<>(Recording.class, filter);
        recordingQuery.setResultFields(Arrays.asList(new Field<>(null, Recording.class, "id")));
        final List<SimpleRecording> recordings = ServiceLookup.lookup(SemaServerServices.class).getRecordingList(recordingQuery);
        return !recordings.isEmpty();
    }
}
