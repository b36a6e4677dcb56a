/*
 * Registers a fixed device info collector in the global service lookup, runs the upload service
 * against a local data server and checks the message it ends with. A successful upload is read
 * back from the server by serial number. A stopped server still leaves the service SUCCEEDED, with
 * the failure shown only in its message.
 */
package ch.schiller.services.info;

import static ch.schiller.services.ServerTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.services.FxToolkit;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the registered collector collected is uploaded to the server. */
class UploadDeviceInfoServiceTest {

    private final DataServer server = new DataServer();
    /**
     * Builds a new object on each call, with the serial and the software version the assertions
     * look up.
     */
    private final IDeviceInfoCollector collector = () -> {
        final DeviceInfoDTO info = new DeviceInfoDTO();
        info.getIdentification().setSerialNumber("1234.567890");
        info.getVersions().setSoftwareVersion("4.2");
        return info;
    };

    @BeforeEach
    void setUp() {
        ServiceLookup.add(collector);
    }

    @AfterEach
    void tearDown() {
        // The collector is removed so the global lookup does not keep it for other tests.
        ServiceLookup.remove(collector);
        server.stop();
    }

    @Test
    void uploadsCollectedInfo() throws Exception {
        server.start();
        assertEquals("Device info uploaded", upload());
        assertEquals("4.2", server.getDeviceInfo("1234.567890", DeviceInfoDTO.class).getVersions().getSoftwareVersion());
    }

    @Test
    void failureEndsInMessage() throws Exception {
        server.start();
        // Starting and then stopping gives a URI whose port no longer listens; with no HTTP answer
        // the message reports code 0.
        server.stop();
        assertEquals("Communication error: Uploading device info failed with code 0", upload());
    }

    private String upload() throws Exception {
        final UploadDeviceInfoService service = new UploadDeviceInfoService();
        service.setServerBaseUri(server.getUri());
        assertEquals(Worker.State.SUCCEEDED, run(service));
        return FxToolkit.call(service::getMessage);
    }
}
