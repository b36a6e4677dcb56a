/*
 * Checks on a background task whether the update server answers at a given host and port, yielding
 * true or false. Each run copies the two properties into a new task. The task builds a plain HTTP
 * config and asks a manifest service whether the server is reachable.
 */
package ch.schiller.services.connectivity;

import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.update.ManifestService;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public final class TestUpdateServerConnectionService extends Service<Boolean> {

    private final StringProperty hostProperty = new SimpleStringProperty();
    private final IntegerProperty portProperty = new SimpleIntegerProperty();

    public StringProperty hostProperty() {
        return hostProperty;
    }

    public IntegerProperty portProperty() {
        return portProperty;
    }

    @Override
    protected Task<Boolean> createTask() {
        // Read on the starting thread, so changing host or port during a run affects only the next
        // run.
        return new TestUpdateServerConnectionTask(hostProperty.get(), portProperty.get());
    }

    private final static class TestUpdateServerConnectionTask extends Task<Boolean> {

        private final String hostName;
        private final int port;

        public TestUpdateServerConnectionTask(String hostName, int port) {
            this.hostName = hostName;
            this.port = port;
        }

        @Override
        protected Boolean call() {
            // A new manifest service per run, so the config set below applies only to this test.
            ManifestService updateManifestService = new ManifestService();

            ServerConnectionConfig susServerConfig = createSUSServerConfig();
            updateManifestService.setServerConfig(susServerConfig);

            return updateManifestService.isServerReachable();
        }

        private ServerConnectionConfig createSUSServerConfig() {
            // Plain HTTP on the path /SUS, with null user name and password.
            return new ServerConnectionConfig(
                    "http", hostName, port, "/SUS", null, null);
        }
    }
}
