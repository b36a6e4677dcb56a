/*
 * Keeps a queue of recordings and uploads them one at a time through RecordingUploadService on the
 * JavaFX application thread. A check for the next upload is scheduled whenever the queue or the
 * readiness changes; readiness means the server is available, uploads are not paused and an upload
 * interface is set. When a run finishes, the recording is removed from the queue and is either
 * re-queued at the far end when the result is NotSynced, or its result is recorded and a
 * transmitted or failed message is published, after which the next upload is scheduled. Public
 * mutators re-post themselves onto the FX thread.
 */
package ch.schiller.services.upload;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.MessageFactory;

import java.time.LocalDateTime;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.WorkerStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecordingUploadManager {
	private static final Logger LOG = LoggerFactory.getLogger(RecordingUploadManager.class);

	/**
	 * The limit applies only to Synced results; failed results are kept regardless of count.
	 */
	private static final int MAX_UPLOAD_RESULTS = 10;

	private final ObservableList<Recording> uploadQueue = FXCollections.observableArrayList();
	private final ObservableList<Recording> unmodifiableUploadQueue = FXCollections.unmodifiableObservableList(uploadQueue);

	private final ObservableList<UploadResult> uploadResults = FXCollections.observableArrayList();

	/**
	 * A live filtered view of the results that hasFailedUploads is bound to.
	 */
	private final ObservableList<UploadResult> failedResults =
				uploadResults.filtered(r -> r.getSyncState() == ERecordingSyncState.SyncFailed);

	private final ObservableList<UploadResult> readOnlyUploadResults = FXCollections.unmodifiableObservableList(uploadResults);

	private final RecordingUploadService uploadService = new RecordingUploadService();

	private final BooleanProperty serverAvailable = new SimpleBooleanProperty();
	private final BooleanProperty uploadPaused = new SimpleBooleanProperty();

	/**
	 * Must be declared after uploadService, because uploadInterfaceProperty reads that field
	 * during field initialization.
	 */
	private final BooleanBinding readyToUpload = Bindings.and(serverAvailable, uploadPaused.not()).and(uploadInterfaceProperty().isNotNull());

	public RecordingUploadManager() {
		readyToUpload.addListener((observable,oldValue,newValue) -> {
			// Runs later so the check happens after the current change completes; it also fires
			// when readiness turns false, where uploadNextRecording only logs.
			Platform.runLater(this::uploadNextRecording);
		});
		uploadQueue.addListener((ListChangeListener<? super Recording>) c -> {
			// Removals also trigger a check while items remain; uploadNextRecording returns early
			// while a run is active, so repeated triggers start at most one upload.
			if (!uploadQueue.isEmpty()) {
				Platform.runLater(this::uploadNextRecording);
			}
		});
		uploadService.setOnSucceeded(e -> uploadServiceSucceeded());
		uploadService.setOnFailed(this::uploadServiceFailed);
	}

	private void uploadNextRecording() {
		LOG.debug("Upload next recording");
		if (uploadService.isRunning()) {
			LOG.debug("Upload already running");
			return;
		}
		// Cleared so no stale recording is held when nothing new is started.
		uploadService.setRecording(null);
		if (!readyToUpload.get()) {
			LOG.debug("Not ready for upload. Server available: {}, Upload interface: {}", serverAvailable.get(), uploadInterfaceProperty().get());
		}
		else if (uploadQueue.isEmpty()) {
			LOG.debug("No more recordings to upload");
		}
		else {
			// Takes the last element, which is the most recently queued, so newer recordings go
			// out before older ones.
			uploadService.setRecording(uploadQueue.get(uploadQueue.size()-1));
			// restart creates a new task that holds the chosen recording and the current upload
			// interface.
			uploadService.restart();
		}
	}

	private void uploadServiceSucceeded() {
		// Matched by id, since the result may carry a reloaded copy and not the queued instance.
		uploadQueue.removeIf(r -> Objects.equals(r.getId(), uploadService.getRecording().getId()));

		UploadResult result = uploadService.getValue();
		if (result.getSyncState() == ERecordingSyncState.NotSynced) {
			LOG.debug("Upload not executed, connection problem, re-queue again (sternmost)");
			// Index 0 is the end taken last, so the recording waits behind every other queued one.
			uploadQueue.add(0, uploadService.getRecording());
		}
		else {
			LOG.info("Upload finished: {}", result);
			addUploadResult(result);
			if (result.getSyncState() == ERecordingSyncState.Synced) {
				ServiceLookup.lookup(IMessageService.class).publish(MessageFactory.createRecordingTransmittedMessage(result.getRecording()));
			}
			else if (result.getSyncState() == ERecordingSyncState.SyncFailed) {
				ServiceLookup.lookup(IMessageService.class).publish(MessageFactory.createRecordingTransmittionFailedMessage(result.getRecording()));
			}
		}
		// Scheduled after every outcome, so the queue keeps draining until it is empty or
		// readiness drops.
		Platform.runLater(this::uploadNextRecording);
	}

	private void addUploadResult(UploadResult result) {
		// Replace any previous result of the same recording
		uploadResults.removeIf(r -> Objects.equals(r.getRecording().getId(), result.getRecording().getId()));
		// Newest first, so the last entry of the filtered view below is the oldest Synced result.
		uploadResults.add(0, result);

		// Remove oldest succeeded results exceeding max list size
		FilteredList<UploadResult> succeededResults = uploadResults.filtered(r -> r.getSyncState() == ERecordingSyncState.Synced);
		while (succeededResults.size() > MAX_UPLOAD_RESULTS) {
			// E.g. with 11 Synced results the oldest is removed, leaving 10; the filtered view
			// updates after each removal, so the loop ends.
			uploadResults.remove(succeededResults.get(succeededResults.size() - 1));
		}
	}

	/**
	 * Reached when the task throws instead of returning a result, e.g. when the lookup inside its
	 * catch handler fails; the exception is stored as a SyncFailed result.
	 */
	private void uploadServiceFailed(WorkerStateEvent event) {
		LOG.error("Upload service failed", event.getSource().getException());

		// remove recording from queue
		uploadQueue.removeIf(r -> Objects.equals(r.getId(), uploadService.getRecording().getId()));

		addUploadResult(new UploadResult(LocalDateTime.now(), uploadService.getRecording(), ERecordingSyncState.SyncFailed, event.getSource().getException()));
		Platform.runLater(this::uploadNextRecording);
	}

	public void queueRecording(Recording recording) {
		// Re-posts itself to the FX thread because the queue's listeners drive the upload service,
		// which is used from that thread.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> queueRecording(recording));
			return;
		}
		// A recording whose id is already queued is ignored.
		if (!uploadQueue.stream().anyMatch(r -> Objects.equals(r.getId(), recording.getId()))) {
			LOG.debug("Queueing recording {} ({})", recording.getId(), recording.getStartTime());
			uploadQueue.add(recording);
		}
	}

	public void dequeueRecording(Recording recording) {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> dequeueRecording(recording));
			return;
		}
		if (uploadQueue.stream().anyMatch(r -> Objects.equals(r.getId(), recording.getId()))) {
			LOG.debug("Dequeueing recording {} ({})", recording.getId(), recording.getStartTime());
			uploadQueue.remove(recording);
		}
	}

	public void clearUploadQueue() {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(this::clearUploadQueue);
			return;
		}
		LOG.debug("Clear upload queue");
		uploadQueue.clear();
	}

	public void pauseUpload() {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> pauseUpload());
			return;
		}
		uploadPaused.set(true);
	}

	public void resumeUpload() {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> resumeUpload());
			return;
		}
		uploadPaused.set(false);
	}

	public ObservableList<Recording> getUnmodifiableUploadQueue() {
		return unmodifiableUploadQueue;
	}

	public ObjectProperty<IUploadInterface> uploadInterfaceProperty() {
		return uploadService.uploadInterfaceProperty();
	}

	public BooleanProperty serverAvailableProperty() {
		return serverAvailable;
	}

	public ReadOnlyBooleanProperty uploadingProperty() {
		// True while a task is running, from restart until it succeeds or fails.
		return uploadService.runningProperty();
	}

	public BooleanBinding hasFailedUploads() {
		return Bindings.isNotEmpty(failedResults);
	}

	public ObservableList<UploadResult> getUnmodifiableUploadResults() {
		return readOnlyUploadResults;
	}
}
