package ch.schiller.services.example;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.deviceinfo.IVersion;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.services.KeepAliveService;
import ch.schiller.services.ObservableServerConnectionState;
import ch.schiller.services.SemaServerConnectionManager;
import ch.schiller.services.SemaServerServices;
import ch.schiller.services.embedded.smartbattery.BatteryInfoReader;
import ch.schiller.services.embedded.smartbattery.SmartBatteryStateService;
import ch.schiller.services.embedded.smartbattery.SmartBatteryThresholds;
import ch.schiller.services.net.impl.DiscoverableNetworkInterfaces;
import ch.schiller.services.pdq.PdqByPatientIdService;
import ch.schiller.services.spi.SerialNumber;
import ch.schiller.services.spi.net.EEmrIntegration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Plays the device application's part: starts the FX toolkit, registers the project's implementations in the
 * ServiceLookup, starts the stand-in data server on a free localhost port, runs a few services and prints their
 * results.
 */
public final class Example {

    /**
     * DeviceInfo reports this serial. The keep-alive wait looks the device up on the server by
     * getAsString(), "1234.567890", so both sides must use the same text.
     */
    private static final SerialNumber SERIAL = new SerialNumber("1234.567890");

    private Example() {
    }

    public static void main(final String[] args) throws Exception {
        // The empty runnable only starts the toolkit; the runLater call below needs it started,
        // and Platform.startup may be called only once per JVM.
        Platform.startup(() -> {
        });

        final DataServer server = new DataServer();
        final Patient patient = new Patient();
        patient.setPatientId("P-1");
        patient.setFirstname("Anna");
        patient.setLastname("Muster");
        server.addPatient(patient);
        // start returns the port it bound, and the connection manager below is given that port, so
        // the server must be running before the manager is created.
        final int port = server.start();
        System.out.println("Stand-in data server on " + server.getUri());

        ServiceLookup.add(new DeviceInfo());
        final DiscoverableNetworkInterfaces networkInterfaces = new DiscoverableNetworkInterfaces(
                Duration.ofSeconds(10), Duration.ofSeconds(1));
        networkInterfaces.startPolling();
        ServiceLookup.add(networkInterfaces);
        ServiceLookup.add(new SemaServerConnectionManager(new SimpleObjectProperty<>(EEmrIntegration.SchillerServer),
                new SimpleObjectProperty<>("127.0.0.1"), new SimpleObjectProperty<>(false),
                new SimpleObjectProperty<>(port), new SimpleObjectProperty<>(), new SimpleObjectProperty<>()));
        ServiceLookup.add(new SemaServerServices());

        final ObservableServerConnectionState connectionState = new ObservableServerConnectionState(
                Duration.ofMillis(200));
        connectionState.startPolling();
        // Blocks for up to 30 seconds; if it returns, the line below always prints true, because a
        // timeout throws instead.
        await(() -> !connectionState.serverUnavailableProperty().get());
        System.out.println("Server available: " + !connectionState.serverUnavailableProperty().get());

        final KeepAliveService keepAlive = new KeepAliveService(1, TimeUnit.SECONDS);
        keepAlive.start();
        // The wait ends only once the server holds a device under SERIAL's text, showing that
        // keep-alive reached it at the one-second interval.
        await(() -> server.getDevice(SERIAL.getAsString()) != null);
        System.out.println("Keep-alive: the server holds device " + server.getDevice(SERIAL.getAsString())
                .getSerialNumber() + " (" + server.getDevice(SERIAL.getAsString()).getIpAddresses() + ")");
        keepAlive.stop();

        final PdqByPatientIdService pdq = new PdqByPatientIdService();
        pdq.setPatientId("P-1");
        final CompletableFuture<String> found = new CompletableFuture<>();
        // A javafx.concurrent.Service must be started on the FX thread. The handlers are set
        // before start, so a fast success is not missed. The future carries the result back to the
        // main thread.
        Platform.runLater(() -> {
            // The value is an Optional patient; an empty one prints "not found", otherwise first
            // and last name, e.g. "Anna Muster".
            pdq.setOnSucceeded(e -> found.complete(pdq.getValue().map(p -> p.getFirstname() + " " + p.getLastname())
                    .orElse("not found")));
            pdq.setOnFailed(e -> found.completeExceptionally(pdq.getException()));
            pdq.start();
        });
        System.out.println("PDQ P-1: " + found.get(30, TimeUnit.SECONDS));

        // A temporary directory with files named capacity and status, holding 64 and Discharging,
        // serves as the directory the reader is pointed at.
        final Path battery = Files.createTempDirectory("battery");
        Files.writeString(battery.resolve("capacity"), "64\n");
        Files.writeString(battery.resolve("status"), "Discharging\n");
        final SmartBatteryStateService batteryState = new SmartBatteryStateService(Duration.ofMillis(100),
                List.of(new BatteryInfoReader(battery)), null, SmartBatteryThresholds.createDefault());
        batteryState.start();
        // Polls until the 64 written above appears in the capacity property; the service reads
        // every 100 ms.
        await(() -> batteryState.capacityProperty().get() == 64);
        System.out.println("Battery: " + batteryState.capacityProperty().get() + "% "
                + batteryState.batteryStateProperty().get());
        batteryState.stop();

        // Pollers stop before the server they query. Platform.exit ends the toolkit, and
        // System.exit ends the JVM whatever threads are still running.
        connectionState.stopPolling();
        networkInterfaces.stopPolling();
        server.stop();
        Platform.exit();
        System.exit(0);
    }

    /**
     * Checks the condition on the calling thread every 50 ms for up to 30 seconds, then throws
     * IllegalStateException. For example, a condition that turns true after 120 ms is seen on the
     * fourth check, after about 150 ms.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new IllegalStateException("Timed out");
            }
            Thread.sleep(50);
        }
    }

    /** What the application knows about the device it runs on. */
    private static final class DeviceInfo implements IDeviceInfo, IVersion {

        @Override
        public ISerialNumber getSerialNumber() {
            return SERIAL;
        }

        @Override
        public String getDeviceId() {
            return "example-device";
        }

        @Override
        public String getApplicationId() {
            return "EXAMPLE";
        }

        @Override
        public String getHardwareDeviceId() {
            return "example-hardware";
        }

        /**
         * Returns itself, because the class implements both IDeviceInfo and IVersion, so one
         * object supplies every fixed device and version value.
         */
        @Override
        public IVersion getVersion() {
            return this;
        }

        @Override
        public String getDeviceModel() {
            return "example";
        }

        @Override
        public String getHardwareRevision() {
            return "1";
        }

        @Override
        public long getVersionId() {
            return 1;
        }

        @Override
        public String getVersionName() {
            return "1.0";
        }
    }
}
