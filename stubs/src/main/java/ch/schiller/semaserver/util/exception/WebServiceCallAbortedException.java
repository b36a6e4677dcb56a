// Stand-in for the maker's server client library (ch.schiller.semaserver.util.exception.WebServiceCallAbortedException):
// a web service call ended by an interrupt of the calling thread.
package ch.schiller.semaserver.util.exception;

public class WebServiceCallAbortedException extends WebServiceException {

    public WebServiceCallAbortedException(final String message, final Throwable cause) {
        super(0, message, cause);
    }
}
