/*
 * Periodically purges recordings whose start time is at or before now minus a configured number of
 * days. start schedules deleteOldRecordings every five minutes after a five-minute initial delay,
 * and stop cancels the job without interrupting a pass already running. Each pass checks the
 * cleanup flag, queries the local recording service for matching recordings, and runs a
 * DeleteRecordingTask for each one synchronously on the scheduler thread. Both properties are read
 * on every pass, so setting changes take effect on the next run without a restart.
 */
package ch.schiller.services.recordings;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.criteria.ComplexDateExpression;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.services.TaskScheduler;

import java.time.Period;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.ReadOnlyObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to delete recordings from the database and disk which are older than the configured age
 */
public class DeleteOldRecordingService {
    private static final Logger LOG = LoggerFactory.getLogger(DeleteOldRecordingService.class);

    private final ReadOnlyObjectProperty<Boolean> cleanupRecordings;
    private final ReadOnlyObjectProperty<Integer> recordingAgeInDays;
    /**
     * Handle of the scheduled job; null means not running, which keeps start from scheduling twice
     * and stop from cancelling twice.
     */
    private ScheduledFuture<?> deleteTask;

    public DeleteOldRecordingService(
            final ReadOnlyObjectProperty<Boolean> cleanupRecordings,
            final ReadOnlyObjectProperty<Integer> recordingAgeInDays) {
        this.cleanupRecordings = cleanupRecordings;
        this.recordingAgeInDays = recordingAgeInDays;
    }

    public void start() {
        if (deleteTask == null) {
            LOG.debug("Starting service");
            deleteTask = TaskScheduler.getInstance().scheduleWithFixedDelay(() ->
                    deleteOldRecordings(), 5, 5, TimeUnit.MINUTES);
        }
    }

    public void stop() {
        if (deleteTask != null) {
            LOG.debug("Stopping service");
            deleteTask.cancel(false);
            deleteTask = null;
        }
    }

    protected void deleteOldRecordings() {
        // The flag is checked on each run rather than at start, so disabling cleanup pauses
        // deletion while the schedule keeps running.
        if (!cleanupRecordings.get()) {
            return;
        }

        // Find all recordings older than the configured age
        final List<Recording> recordingsToDelete = findRecordings();
        LOG.debug("{} old recordings found to delete", recordingsToDelete.size());

        // Delete all of them with the patient / visit if necessary
        if (!recordingsToDelete.isEmpty()) {
            recordingsToDelete.forEach(this::deleteRecording);
        }
    }

    private List<Recording> findRecordings() {
        // The first looked-up service whose type is Local is used and remote services are skipped;
        // if none is Local, the pass ends with IllegalStateException.
        for (final IRecordingService service : ServiceLookup.lookupAll(IRecordingService.class)) {
            if (service.getServiceType() == EServiceType.Local) {
                return service.getRecordingList(buildQuery());
            }
        }
        throw new IllegalStateException("No local IRecordingService available!");
    }

    private Query<Recording> buildQuery() {
        final Query<Recording> query = new Query<>(Recording.class, null);
        query.setResultFields(Arrays.asList(new Field<>(null, Recording.class, "id")));

        // The cutoff is recomputed on every call: with an age of 30 and now at noon, recordings
        // starting at or before noon 30 days earlier match.
        query.setCondition(SimpleCondition.lessThanOrEqual(new Field<>(null, Recording.class, "startTime"),
                new ComplexDateExpression(ZonedDateTime.now().minus(Period.ofDays(recordingAgeInDays.get())))));
        return query;
    }

    private void deleteRecording(final Recording recording) {
        LOG.debug("Delete recording with UUID[{}] for patientId [{}]",
                recording.getId(),
                recording.getVisit().getPatient().getId());
        // Passing true removes the whole patient when this is the only recording in its only
        // visit; passing false skips the server presence check.
        final DeleteRecordingTask task = new DeleteRecordingTask(recording, true, false);
        task.run();
    }
}
