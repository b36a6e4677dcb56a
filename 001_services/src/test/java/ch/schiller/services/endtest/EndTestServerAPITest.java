/*
 * Checks the end test server client against a local data server holding one record and against a
 * port with nothing listening. The stored serial yields a present result and another serial an
 * empty one. An unreachable server raises EndTestServiceException.
 */
package ch.schiller.services.endtest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.services.ServerTestSupport;
import ch.schiller.services.spi.SerialNumber;

import java.net.URI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The latest performance test details of a serial number from the end test server. */
class EndTestServerAPITest {

    /**
     * A new server for each test instance; tearDown stops it.
     */
    private final DataServer server = new DataServer();

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @Test
    void latestPerformanceTestDetails() throws Exception {
        server.start();
        // An empty details object is enough, since only presence is checked.
        server.putPerformanceTestDetails("1234.567890", new PerformanceTestDetailsDTO());
        final EndTestServerAPI api = new EndTestServerAPI(server.getUri());

        assertTrue(api.getLatestPerformanceTestDetails(new SerialNumber("1234.567890")).isPresent());
        assertFalse(api.getLatestPerformanceTestDetails(new SerialNumber("1234.000001")).isPresent(), "unknown serial");
    }

    @Test
    void unreachableServer() throws Exception {
        final EndTestServerAPI api = new EndTestServerAPI(URI.create("http://127.0.0.1:" + ServerTestSupport.closedPort() + "/"));
        final EndTestServiceException ex = assertThrows(EndTestServiceException.class,
                () -> api.getLatestPerformanceTestDetails(new SerialNumber("1234.567890")));
        // No HTTP status is received when the connection fails, and the message then reports code
        // 0.
        assertTrue(ex.getMessage().endsWith("code 0"));
    }
}
