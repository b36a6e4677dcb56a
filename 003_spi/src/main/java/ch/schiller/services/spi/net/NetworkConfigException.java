package ch.schiller.services.spi.net;

/**
 * Thrown when a network configuration cannot be stored or applied; unchecked, as the configuration
 * interfaces declare no exceptions.
 */
public class NetworkConfigException extends RuntimeException {

    /**
     * Keeps the cause, so the failing store or apply step shows in the trace.
     */
    public NetworkConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
