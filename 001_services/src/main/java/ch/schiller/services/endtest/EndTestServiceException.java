/*
 * Unchecked exception that EndTestServerAPI throws when a request fails, keeping the original
 * exception as its cause.
 */
package ch.schiller.services.endtest;

public class EndTestServiceException extends RuntimeException {
    public EndTestServiceException(String message) {
        super(message);
    }

    public EndTestServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
