package ch.schiller.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.net.impl.ServerConnectionState;
import ch.schiller.services.spi.net.EEmrIntegration;

import java.net.URI;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The connection follows the host, port and user properties; ServerConnectionState follows the connection. */
class SemaServerConnectionManagerTest {

    private final DataServer server = new DataServer();
    private final SimpleObjectProperty<EEmrIntegration> emr = new SimpleObjectProperty<>(EEmrIntegration.SchillerServer);
    private final SimpleObjectProperty<String> host = new SimpleObjectProperty<>("127.0.0.1");
    private final SimpleObjectProperty<Boolean> validate = new SimpleObjectProperty<>(true);
    private final SimpleObjectProperty<Integer> port = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<String> user = new SimpleObjectProperty<>("tech");
    private final SimpleObjectProperty<String> password = new SimpleObjectProperty<>("secret");

    @AfterEach
    void tearDown() {
        ServerConnectionUtil.clearServerConnections();
        server.stop();
    }

    @Test
    void connectionFollowsProperties() throws Exception {
        port.set(server.start());
        server.addUser("tech", "secret");
        server.setDateTime(ZonedDateTime.now(ZoneId.of("Asia/Tokyo")));
        // The state is created before the manager, and the assertions on it show it picks up the
        // connection pushed afterwards.
        final ServerConnectionState state = new ServerConnectionState();
        new SemaServerConnectionManager(emr, host, validate, port, user, password);

        assertTrue(state.serverConfiguredProperty().get());
        assertEquals(URI.create("https://127.0.0.1:" + server.getPort() + "/SemaServer"), state.serverUriProperty().get());
        assertTrue(ServerConnectionUtil.isServerReachableAndVersionValid());
        // The zone set on the server comes back only because "tech" with "secret" is a user the
        // server knows.
        assertEquals(ZoneId.of("Asia/Tokyo"), new SemaServerServices().getServerTimeZone());

        user.set("guest");
        // A refused login gives null from getServerTimeZone rather than an exception.
        assertNull(new SemaServerServices().getServerTimeZone(), "the server refuses the other user");

        // A port that was free a moment ago: the URI follows the new port, but nothing answers
        // there.
        final int closed = ServerTestSupport.closedPort();
        port.set(closed);
        assertEquals(URI.create("https://127.0.0.1:" + closed + "/SemaServer"), state.serverUriProperty().get());
        assertFalse(ServerConnectionUtil.isServerReachable());
    }

    @Test
    void integrationAndConfigRules() {
        port.set(8443);
        emr.set(EEmrIntegration.None);
        final ServerConnectionState state = new ServerConnectionState();
        new SemaServerConnectionManager(emr, host, validate, port, user, password);
        // With an integration other than SchillerServer, no connection reaches
        // ServerConnectionUtil at all.
        assertFalse(ServerConnectionUtil.getServerConnection().isPresent(), "nothing pushed for another integration");
        assertFalse(state.serverConfiguredProperty().get());

        emr.set(EEmrIntegration.SchillerServer);
        // Switching the integration back pushes the configuration without building a new manager.
        assertTrue(state.serverConfiguredProperty().get());

        // An empty host makes the configuration invalid, and the state's URI becomes null.
        host.set("");
        assertNull(state.serverUriProperty().get(), "an invalid config has no URI");

        // Clearing the connections directly resets both properties of the state, with no manager
        // involved.
        ServerConnectionUtil.clearServerConnections();
        assertFalse(state.serverConfiguredProperty().get());
        assertNull(state.serverUriProperty().get());
    }
}
