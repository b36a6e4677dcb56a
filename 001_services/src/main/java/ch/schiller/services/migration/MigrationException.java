package ch.schiller.services.migration;

/**
 * Unchecked, so a failed migration or migration log propagates without throws clauses.
 */
public class MigrationException extends RuntimeException {

    public MigrationException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure stays in the stack trace.
     */
    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
