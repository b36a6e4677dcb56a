// Stand-in for the maker's update library (ch.schiller.update.ManifestService): the client of the update server at
// the host and port of its config.
package ch.schiller.update;

import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.impl.HttpsClientFactory;
import ch.schiller.semaserver.util.impl.ServerConnection;

public class ManifestService {

    private ServerConnectionConfig serverConfig;

    public void setServerConfig(final ServerConnectionConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    /** True when the update server answers its status request. */
    public boolean isServerReachable() {
        try (ServerConnection connection = new ServerConnection(new HttpsClientFactory(), serverConfig)) {
            return connection.isServerReachable();
        }
    }
}
