package ch.schiller.services.upload;

/**
 * A failed upload of a recording: the target refused it or could not be reached.
 */
public class UploadException extends RuntimeException {
	public UploadException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so the failure behind the upload shows in the stack trace.
	 */
	public UploadException(String message, Throwable cause) {
		super(message, cause);
	}
}
