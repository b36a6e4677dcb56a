/*
 * Runs the connection test services for the data server and the update server against local
 * servers and against a port with nothing listening. Each check fills in a fresh service's
 * properties, runs it through ServerTestSupport.run, requires the SUCCEEDED state and reads the
 * boolean result on the FX thread. A failed connection therefore shows up as a false value, not as
 * a failed service.
 */
package ch.schiller.services.connectivity;

import static ch.schiller.services.ServerTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.ServerTestSupport;
import ch.schiller.standin.StandInServer;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The connection tests of the data server and the update server. */
class ConnectionTestServicesTest {

    /**
     * JUnit creates a new test instance for each test, so every test gets its own servers;
     * tearDown stops them.
     */
    private final DataServer dataServer = new DataServer();
    /**
     * The update server answers only /SUS/status, with status 200 and the body "1".
     */
    private final StandInServer updateServer = new StandInServer()
            .handle("/SUS/status", request -> StandInServer.Response.text(200, "1"));

    @AfterEach
    void tearDown() {
        // Both servers are stopped, even in a test that started only one of them.
        dataServer.stop();
        updateServer.stop();
    }

    @Test
    void dataServer() throws Exception {
        final int port = dataServer.start();
        dataServer.addUser("tech", "secret");
        assertTrue(testDataServer(port, "secret"));
        assertFalse(testDataServer(port, "wrong"), "reachable, but the maintenance request is refused");
        // closedPort gives a port nothing listens on, so the connection is refused and the result
        // is false.
        assertFalse(testDataServer(ServerTestSupport.closedPort(), "secret"));
    }

    @Test
    void updateServer() throws Exception {
        assertTrue(testUpdateServer(updateServer.start()));
        assertFalse(testUpdateServer(ServerTestSupport.closedPort()));
    }

    private static boolean testDataServer(final int port, final String password) throws Exception {
        final TestSchillerServerConnectionService service = new TestSchillerServerConnectionService();
        service.hostProperty().set("127.0.0.1");
        service.portProperty().set(port);
        service.userProperty().set("tech");
        service.passProperty().set(password);
        // The service has to finish SUCCEEDED even when its answer is false; only the value tells
        // the outcomes apart.
        assertEquals(Worker.State.SUCCEEDED, run(service));
        return FxToolkit.call(service::getValue);
    }

    private static boolean testUpdateServer(final int port) throws Exception {
        final TestUpdateServerConnectionService service = new TestUpdateServerConnectionService();
        service.hostProperty().set("127.0.0.1");
        service.portProperty().set(port);
        assertEquals(Worker.State.SUCCEEDED, run(service));
        return FxToolkit.call(service::getValue);
    }
}
