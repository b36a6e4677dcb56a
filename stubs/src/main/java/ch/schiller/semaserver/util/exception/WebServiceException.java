// Stand-in for the maker's server client library (ch.schiller.semaserver.util.exception.WebServiceException): a failed web
// service call with the HTTP status code (0 when the server could not be reached).
package ch.schiller.semaserver.util.exception;

public class WebServiceException extends RuntimeException {

    private final int statusCode;

    public WebServiceException(final int statusCode, final String message) {
        this(statusCode, message, null);
    }

    public WebServiceException(final int statusCode, final String message, final Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
