/*
 * Runs a single recording upload as a JavaFX Service. Its task reloads the recording, skips it
 * when already synced and re-upload is not allowed, checks server availability, and uploads the
 * reloaded copy through a RecordingUploader. The recording and upload interface properties must
 * both be set before start, since the task constructor rejects nulls. Outcomes become
 * UploadResults: Synced after an upload or when already synced, NotSynced when the server is
 * unreachable or an unexpected exception occurs, and SyncFailed for upload or web service errors.
 */
package ch.schiller.services.upload;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.time.LocalDateTime;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RecordingUploadService extends Service<UploadResult> {
	private final ObjectProperty<IUploadInterface> uploadInterfaceProperty = new SimpleObjectProperty<>();
	private final ObjectProperty<Recording> recordingProperty = new SimpleObjectProperty<>();

	public ObjectProperty<Recording> recordingProperty() {
		return recordingProperty;
	}

	public Recording getRecording() {
		return recordingProperty.get();
	}

	public void setRecording(Recording recording) {
		recordingProperty.set(recording);
	}

	public ObjectProperty<IUploadInterface> uploadInterfaceProperty() {
		return uploadInterfaceProperty;
	}

	public IUploadInterface getUploadInterface() {
		return uploadInterfaceProperty.get();
	}

	public void setUploadInterface(IUploadInterface uploadInterface) {
		uploadInterfaceProperty.set(uploadInterface);
	}

	@Override
	protected Task<UploadResult> createTask() {
		// Values are read at task creation, so later changes only apply to the next restart.
		return new RecordingUploadTask(uploadInterfaceProperty.get(), recordingProperty.get());
	}

	private static final class RecordingUploadTask extends Task<UploadResult> {
		private static final Logger LOG = LoggerFactory.getLogger(RecordingUploadTask.class);

		private final Recording recording;
		private final IUploadInterface uploadInterface;

		public RecordingUploadTask(IUploadInterface uploadInterface, Recording recording) {
			this.uploadInterface = Objects.requireNonNull(uploadInterface, "uploadInterface");
			this.recording = Objects.requireNonNull(recording, "recording");
		}

		@Override
		protected UploadResult call() throws Exception {
			// Declared outside the try so the generic catch can return it; it is still null if the
			// first lookup threw a non-upload exception.
			Recording refreshedRecording = null;
			try {
				// get current recording information before uploading
				refreshedRecording = lookupRecording(recording.getId());
				if (refreshedRecording.getSynced() == ERecordingSyncState.Synced && !uploadInterface.isReUploadAllowed()) {
					// recording is already synced
					LOG.info("Recording already synced {} ({})", refreshedRecording.getId(), refreshedRecording.getStartTime());
					// Reported as Synced without contacting the server.
					return new UploadResult(LocalDateTime.now(), refreshedRecording, ERecordingSyncState.Synced, null);
				}
				// upload if server is available
				if (uploadInterface.isServerAvailable()) {
					LOG.info("Upload recording {} ({}) using {}", refreshedRecording.getId(), refreshedRecording.getStartTime(), uploadInterface.getTargetInfo());

					RecordingUploader uploader = new RecordingUploader();
					// The reloaded copy is uploaded, so changes made since queueing are sent.
					uploader.uploadRecording(refreshedRecording, uploadInterface);

					// Looked up again so the result holds the stored recording as it is after the
					// upload.
					return new UploadResult(LocalDateTime.now(), lookupRecording(refreshedRecording.getId()), ERecordingSyncState.Synced, null);
				}
				else {
					// Keep measurement in queue
					return new UploadResult(LocalDateTime.now(), refreshedRecording, ERecordingSyncState.NotSynced, null);
				}
			}
			catch (UploadException | WebServiceException e) {
				LOG.error("Upload recording {} ({}) failed", recording.getId(), recording.getStartTime(), e);
				// Looks the recording up again; if that lookup throws, the task fails and the
				// manager's failure handler records SyncFailed instead.
				return new UploadResult(LocalDateTime.now(), lookupRecording(recording.getId()), ERecordingSyncState.SyncFailed, e);
			}
			catch (Exception ex) {
				// log warning but keep measurement in queue
				LOG.warn("Upload recording {} ({}) failed with unknow exception. Mark as not synced", recording.getId(), recording.getStartTime(), ex);
				// NotSynced makes the manager put the recording back at the far end of the queue
				// for a later attempt.
				return new UploadResult(LocalDateTime.now(), refreshedRecording, ERecordingSyncState.NotSynced, ex);
			}
		}

		private Recording lookupRecording(String recordingId) {
			// Throws UploadException when no IRecordingService is registered or the id is unknown;
			// inside the try block of call such errors land in the UploadException handler.
			IRecordingService recordingService = ServiceLookup.lookupOptional(IRecordingService.class).orElseThrow(() -> new UploadException(
						"No recording service implementation found"));
			Recording lookedUpRecording = recordingService.getRecording(recordingId);
			if (lookedUpRecording == null) {
				throw new UploadException("Recording not found: " + recordingId);
			}
			return lookedUpRecording;
		}
	}
}
