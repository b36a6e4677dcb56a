package ch.schiller.services;

import static ch.schiller.services.FxToolkit.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.devicemanagement.model.Device;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.spi.SerialNumber;
import ch.schiller.services.spi.net.INetworkInterfaces;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Keep-alives carry this device to the server while it is reachable. */
class KeepAliveServiceTest {

    private final DataServer server = new DataServer();
    /**
     * A 10 ms interval, so the 200 ms sleep below covers about twenty attempts.
     */
    private final KeepAliveService keepAlive = new KeepAliveService(10, TimeUnit.MILLISECONDS);
    private INetworkInterfaces network;
    private ServerTestSupport.DeviceInfo deviceInfo;

    @BeforeEach
    void setUp() throws Exception {
        network = ServerTestSupport.network("192.168.10.5");
        ServiceLookup.add(network);
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(server.start(), null, null));
    }

    @AfterEach
    void tearDown() {
        keepAlive.stop();
        ServiceLookup.remove(network);
        // deviceInfo is set by each test, and removing it here keeps one test's device out of the
        // next.
        ServiceLookup.remove(deviceInfo);
        ServerConnectionUtil.clearServerConnections();
        server.stop();
    }

    @Test
    void sendsDeviceOnlyWhileReachable() throws Exception {
        deviceInfo = new ServerTestSupport.DeviceInfo(new SerialNumber("1234.567890"), " ");
        ServiceLookup.add(deviceInfo);
        server.stop();
        keepAlive.start();
        Thread.sleep(200); // twenty intervals while the server is away
        // The counter only grows when getApplicationId is read, so zero shows the device info was
        // never read while the server was unreachable.
        assertEquals(0, deviceInfo.asked.get(), "nothing is sent while unreachable");

        server.start();
        // await polls until the server has recorded a device under the serial number.
        await(() -> server.getDevice("1234.567890") != null);
        final Device device = server.getDevice("1234.567890");
        assertEquals("N/A", device.getDeviceId(), "a blank device id is sent as N/A");
        assertEquals("CARDIO", device.getApplicationId());
        assertEquals(42, device.getVersionId());
        assertEquals("4.2", device.getVersionName());
        assertEquals("CS-1", device.getDeviceModel());
        // Only eth0 carries an IPv4 address in ServerTestSupport.network, so the list holds
        // exactly this one address.
        assertEquals("192.168.10.5", device.getIpAddresses(), "IPv4 addresses of the interfaces that have one");
    }

    @Test
    void deviceWithoutSerialNumber() {
        deviceInfo = new ServerTestSupport.DeviceInfo(null, "ward-3");
        ServiceLookup.add(deviceInfo);
        // Sends once without the loop; the assertion right after expects the device to be stored
        // by the time the call returns.
        new SemaServerServices().sendKeepAlive();
        // Without a serial number the device is stored under "N/A", and its own device id "ward-3"
        // is kept.
        assertEquals("ward-3", server.getDevice("N/A").getDeviceId());
    }
}
