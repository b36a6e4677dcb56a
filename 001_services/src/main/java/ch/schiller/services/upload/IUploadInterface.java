package ch.schiller.services.upload;

import ch.schiller.ecg.pdms.model.Recording;

import java.nio.file.Path;

/**
 * Interface for uploading a recording.<br/>
 * To update properties of an already uploaded recording {@link #isReUploadAllowed()} must return true - then service will call
 * {@link #uploadRecording(Recording, Path)} with the same recordingId.
 * <p>
 * Necessary properties must be set in constructor/builder of the implementation.
 *
 */
public interface IUploadInterface {
	/**
	 * Test server connection to see whether server upload is possible or not.
	 * @return <code>true</code> if server is reachable and ready for uploading files. <code>false</code> otherwise.
	 */
	boolean isServerAvailable();

	/**
	 * Uploads given recording to server.<br/>
	 * Exceptions will be handled internally so this implementation does not have to worry about Exception handling.
	 * <p>
	 * If an server error occurs {@link UploadException} should be thrown.<br/>
	 * If recording already exists {@link RecordingAlreadyExistsException} should be thrown.
	 *
	 * @param recording the recording to upload
	 * @param recordingPath the ZIP file to upload
	 * @throws UploadException if an error occurs while transmitting the file to server
	 */
	void uploadRecording(Recording recording, Path recordingPath);

	/**
	 * @return the target info for logging
	 */
	default String getTargetInfo() {
		// Defaults to the class name, so an implementation's log lines identify it without any
		// extra setup.
		return getClass().getSimpleName();
	}

	/**
	 * Measurements which are already syncend ({@link Recording#getSynced()}) will not queued for re-upload automatically. If this behavior is
	 * disabled, then recordings can be enqueued manually. For example for resending a killed recording.
	 * @return true to receive allow re-uploading already send recordings, <code>false</code> to block.
	 */
	default boolean isReUploadAllowed() {
		// Defaults to false, so a recording already marked Synced is returned as Synced without
		// being sent again.
		return false;
	}
}
