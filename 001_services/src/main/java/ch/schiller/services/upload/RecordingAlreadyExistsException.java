/*
 * An UploadException for a recording that already exists on the server.
 */
package ch.schiller.services.upload;

public class RecordingAlreadyExistsException extends UploadException {
	public RecordingAlreadyExistsException(String message) {
		super(message);
	}

	public RecordingAlreadyExistsException(String message, Throwable cause) {
		super(message, cause);
	}
}
