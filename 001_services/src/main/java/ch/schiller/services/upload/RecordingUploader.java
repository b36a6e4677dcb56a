/*
 * Uploads the SEMA3 file of a recording through a given IUploadInterface and saves the outcome as
 * the recording's sync state. The IStorageManager supplies the local file path, and the interface
 * performs the upload. The state is then written to a freshly loaded copy of the recording through
 * IRecordingService. A successful upload also stores an audit message when an audit service is
 * registered. A RecordingAlreadyExistsException counts as synced, while an UploadException marks
 * the recording SyncFailed and is rethrown.
 */
package ch.schiller.services.upload;

import static ch.schiller.commons.lookup.ServiceLookup.lookup;
import static ch.schiller.commons.lookup.ServiceLookup.lookupOptional;

import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.storage.IStorageManager;

import java.io.IOException;
import java.nio.file.Path;

public final class RecordingUploader {


    public void uploadRecording(Recording recording, IUploadInterface uploadInterface) throws IOException {
        final RecordingFile recordingFile = recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3);
        // Without a SEMA3 file nothing is uploaded and the sync state stays as it was.
        if (recordingFile == null) {
            throw new UploadException(String.format("No SEMA3 recording file attached to recording %s (%s)", recording.getId(), recording.getStartTime()));
        }

        // Find local ECG file
        final IStorageManager storageManager = lookupOptional(IStorageManager.class)
                .orElseThrow(() -> new UploadException("No storage manager implementation found"));
        final Path recordingFilePath = storageManager.getLocalStoragePath(recordingFile);

        // Call upload interface to upload recording
        try {
            // Only RecordingAlreadyExistsException and UploadException are handled below;
            // exceptions of any other type leave the sync state untouched and propagate.
            uploadInterface.uploadRecording(recording, recordingFilePath);
            // Set state to synced
            setSyncState(recording, ERecordingSyncState.Synced);
            // The audit message is written only after the Synced state is stored; without an audit
            // service this step is skipped.
            lookupOptional(IAuditMessageService.class).ifPresent(service -> {
                service.storeAuditMessage(lookup(AuditMessageFactory.class).createUploadRecordingAuditMessage(recording));
            });
        } catch (RecordingAlreadyExistsException ex) {
            // Don't reupload same recording again, set state directly to synced
            setSyncState(recording, ERecordingSyncState.Synced);
        } catch (UploadException ex) {
            setSyncState(recording, ERecordingSyncState.SyncFailed);
            throw ex;
        }
    }

    // Set sync state on reloaded recording
    private void setSyncState(Recording recording, ERecordingSyncState syncState) throws IOException {
        final IRecordingService recordingService = lookupOptional(IRecordingService.class)
                .orElseThrow(() -> new UploadException("No recording service implementation found"));
        // The state is set on the stored copy, not on the passed instance, so the caller's object
        // keeps its old state. Locking on the service makes callers that share it load and update
        // one at a time. A recording that can no longer be found is skipped.
        synchronized (recordingService) {
            final Recording reloadedRecording = recordingService.getRecording(recording.getId());
            if (reloadedRecording != null) {
                reloadedRecording.setSynced(syncState);
                recordingService.updateRecording(reloadedRecording, null, null);
            }
        }
    }
}
