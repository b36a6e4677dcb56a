// Stand-in for the maker's persistence library (ch.schiller.persistence.semaserver.SemaServerCall): calls an operation
// of the data server through the connection opened on the calling thread, else the one of ServerConnectionUtil.
package ch.schiller.persistence.semaserver;

import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceCallAbortedException;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.semaserver.util.impl.ServerConnection;

public final class SemaServerCall {

    private SemaServerCall() {
    }

    /**
     * @throws WebServiceException with status 0 when no connection is configured, else as the connection throws
     */
    public static Object callServer(final String operation, final Object... arguments) {
        ServerConnection connection = ServerConnection.currentOfThread();
        if (connection == null) {
            connection = ServerConnectionUtil.getServerConnection()
                    .orElseThrow(() -> new WebServiceException(0, "No server connection configured"));
        }
        return connection.call(operation, arguments);
    }

    /**
     * @throws PersistenceException with the WebServiceException as cause when the call fails
     * @throws WebServiceCallAbortedException when the calling thread is interrupted
     */
    public static <T> T call(final Class<T> type, final String operation, final Object... arguments) {
        try {
            return type.cast(callServer(operation, arguments));
        } catch (final WebServiceCallAbortedException ex) {
            throw ex;
        } catch (final WebServiceException ex) {
            throw new PersistenceException("Server call " + operation + " failed: " + ex.getMessage(), ex);
        }
    }
}
