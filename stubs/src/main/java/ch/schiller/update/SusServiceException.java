// Stand-in for the maker's update library (ch.schiller.update.SusServiceException): the update server could not be
// reached or refused a request, or an update did not come in whole.
package ch.schiller.update;

public class SusServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SusServiceException(final String message) {
        super(message);
    }

    public SusServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
