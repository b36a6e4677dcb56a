// Stand-in for the maker's server client library (ch.schiller.semaserver.util.ServerConnectionUtil): keeps the one
// configured connection to the data server and registers it in the ServiceLookup as IServerConnection.
package ch.schiller.semaserver.util;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.semaserver.util.impl.ServerConnection;

import java.util.Optional;

public final class ServerConnectionUtil {

    private static ServerConnection connection;

    private ServerConnectionUtil() {
    }

    /** Replaces the configured connection by one with the config. */
    public static synchronized void createOrUpdateConnection(final ServerConnectionConfig config) {
        clearServerConnections();
        connection = ServerConnection.shared(config);
        ServiceLookup.add(connection);
    }

    /** The configured connection, if any. */
    public static synchronized Optional<ServerConnection> getServerConnection() {
        return Optional.ofNullable(connection);
    }

    /**
     * @throws ch.schiller.semaserver.util.exception.WebServiceCallAbortedException when the thread is interrupted
     */
    public static boolean isServerReachable() {
        return getServerConnection().map(ServerConnection::isServerReachable).orElse(false);
    }

    /**
     * @throws ch.schiller.semaserver.util.exception.WebServiceCallAbortedException when the thread is interrupted
     */
    public static boolean isServerReachableAndVersionValid() {
        return getServerConnection().map(ServerConnection::isServerVersionValid).orElse(false);
    }

    /** Closes the open network connections; the configured connection stays and opens new ones when used. */
    public static synchronized void closeServerConnections() {
        if (connection != null) {
            connection.close();
        }
    }

    /** Removes the configured connection. */
    public static synchronized void clearServerConnections() {
        if (connection != null) {
            ServiceLookup.remove(connection);
            connection.close();
            connection = null;
        }
    }
}
