package ch.schiller.services;

import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.deviceinfo.IVersion;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.services.spi.net.INetworkInterfaces;
import ch.schiller.services.spi.net.NetworkInterfaceInfo;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Worker;

/** What the server connection tests share: the config of a stand-in, running services, device stand-ins. */
public final class ServerTestSupport {

    private ServerTestSupport() {
    }

    public static ServerConnectionConfig config(final int port, final String user, final String password) {
        // user and password are passed through as given; tests without login pass null for both.
        return new ServerConnectionConfig("https", "127.0.0.1", port, "/SemaServer", user, password);
    }

    /** A localhost port nothing listens on. */
    public static int closedPort() throws IOException {
        // Port 0 lets the system pick a free loopback port; the socket closes when the try block
        // ends, so the returned port is free and unlistened unless something else takes it
        // meanwhile.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Starts the service on the FX thread and waits until it succeeded or failed. */
    public static Worker.State run(final Service<?> service) throws Exception {
        final CompletableFuture<Worker.State> done = new CompletableFuture<>();
        FxToolkit.run(() -> {
            // The handlers are set on the FX thread before start, so a quick completion cannot
            // slip past them; only success and failure complete the future.
            service.setOnSucceeded(e -> done.complete(Worker.State.SUCCEEDED));
            service.setOnFailed(e -> done.complete(Worker.State.FAILED));
            service.start();
        });
        // Waits at most 30 seconds; a cancelled service fires neither handler, so get then throws
        // TimeoutException.
        return done.get(30, TimeUnit.SECONDS);
    }

    /** Connected network interfaces, the first with the IPv4 address, the second without one. */
    public static INetworkInterfaces network(final String ipv4Address) throws IOException {
        // wlan0 gets no IPv4 address, so consumers must skip interfaces without one.
        final NetworkInterfaceInfo wlan0 = new NetworkInterfaceInfo("wlan0", "WLAN") {
        };
        // The cast holds only for an IPv4 literal; an IPv6 string makes getByName return an
        // Inet6Address and the cast throws ClassCastException.
        final Inet4Address address = (Inet4Address) InetAddress.getByName(ipv4Address);
        final ObservableList<NetworkInterfaceInfo> interfaces = FXCollections.observableArrayList(
                new NetworkInterfaceInfo("eth0", "Ethernet") {
                    {
                        // Inside the anonymous class body, the inherited ipv4Address field shadows
                        // the method's String parameter of the same name, so this sets eth0's
                        // address property.
                        ipv4Address.set(address);
                    }
                }, wlan0);
        return new INetworkInterfaces() {
            @Override
            public ObservableList<? extends NetworkInterfaceInfo> getNetworkInterfaces() {
                return interfaces;
            }

            @Override
            public ReadOnlyBooleanProperty connectedProperty() {
                // A new property on each call, always true, so the interfaces always count as
                // connected.
                return new SimpleBooleanProperty(true);
            }
        };
    }

    /** Device info that counts how often it was asked for its application id. */
    public static final class DeviceInfo implements IDeviceInfo, IVersion {

        /**
         * Counts calls of getApplicationId; it is public so tests read it directly.
         */
        public final AtomicInteger asked = new AtomicInteger();
        private final ISerialNumber serialNumber;
        private final String deviceId;

        public DeviceInfo(final ISerialNumber serialNumber, final String deviceId) {
            this.serialNumber = serialNumber;
            this.deviceId = deviceId;
        }

        @Override
        public ISerialNumber getSerialNumber() {
            return serialNumber;
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public String getApplicationId() {
            asked.incrementAndGet();
            return "CARDIO";
        }

        @Override
        public String getHardwareDeviceId() {
            // Derived from the device id, so "ward-3" gives "HW-ward-3".
            return "HW-" + deviceId;
        }

        @Override
        public IVersion getVersion() {
            // The object serves as its own version, so the version id is 42 and the name is "4.2".
            return this;
        }

        @Override
        public String getDeviceModel() {
            return "CS-1";
        }

        @Override
        public String getHardwareRevision() {
            return "3";
        }

        @Override
        public long getVersionId() {
            return 42;
        }

        @Override
        public String getVersionName() {
            return "4.2";
        }
    }
}
