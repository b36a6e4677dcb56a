/*
 * Checks on a background task whether a server can be used with a given host, port, credentials
 * and certificate setting, yielding true or false. Callers fill the properties and start the
 * service. Each run copies their current values into a new task, so edits made during a run apply
 * only to the next one. The task opens a connection and returns false if the server is
 * unreachable. It then sends a maintenance status request and returns false if that throws, true
 * otherwise.
 */
package ch.schiller.services.connectivity;

import ch.schiller.persistence.semaserver.rest.MaintenanceRestService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.impl.HttpsClientFactory;
import ch.schiller.semaserver.util.impl.ServerConnection;
import ch.schiller.services.SemaServerConnectionManager;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public final class TestSchillerServerConnectionService extends Service<Boolean> {

    private final StringProperty host = new SimpleStringProperty();
    private final BooleanProperty validateCertificate = new SimpleBooleanProperty();
    private final IntegerProperty port = new SimpleIntegerProperty();
    private final StringProperty user = new SimpleStringProperty();
    private final StringProperty pass = new SimpleStringProperty();

    public StringProperty hostProperty() {
        return host;
    }

    public BooleanProperty validateCertificateProperty() {
        return validateCertificate;
    }

    public IntegerProperty portProperty() {
        return port;
    }

    public StringProperty userProperty() {
        return user;
    }

    public StringProperty passProperty() {
        return pass;
    }


    @Override
    protected Task<Boolean> createTask() {
        // Values are read here, on the thread that starts the service, so the task holds a fixed
        // snapshot and never reads the properties from its worker thread.
        return new TestSchillerServerConnectionTask(host.get(), validateCertificate.get(), port.get(), user.get(), pass.get());
    }

    private final static class TestSchillerServerConnectionTask extends Task<Boolean> {

        private final String host;
        private final boolean validateCertificate;
        private final int port;
        private final String username;
        private final String password;

        public TestSchillerServerConnectionTask(String host, boolean validateCertificate, int port, String username, String password) {
            this.host = host;
            this.validateCertificate = validateCertificate;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        @Override
        protected Boolean call() {
            // try-with-resources closes the connection on every return path, including both false
            // results.
            try (ServerConnection serverConnection = new ServerConnection(new HttpsClientFactory(), createServerConfig())) {

                boolean serverReachable = serverConnection.isServerReachable();

                if (!serverReachable) {
                    return false;
                }


                try {
                    MaintenanceRestService restService = new MaintenanceRestService();
                    // Only whether this call throws matters; the returned maintenance flag is not
                    // used.
                    restService.isMaintenanceEnabled();
                } catch (PersistenceException ignored) {
                    /*
                     * The server is reachable, but the maintenance request failed.
                     */
                    return false;
                }
                return true;
            }
        }

        private ServerConnectionConfig createServerConfig() {

            // Protocol and server path come from the connection manager's constants; only host,
            // port and credentials vary from one test to the next.
            ServerConnectionConfig serverConnectionConfig =
                    new ServerConnectionConfig(SemaServerConnectionManager.PROTOCOL, host, port, SemaServerConnectionManager.SERVER,
                            username, password);
            // Passes the caller's choice about certificate validation into the connection config.
            serverConnectionConfig.setValidateCertificate(validateCertificate);

            return serverConnectionConfig;
        }
    }

}
