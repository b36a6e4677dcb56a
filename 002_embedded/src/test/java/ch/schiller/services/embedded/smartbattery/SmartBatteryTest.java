/*
 * Drives the smart battery services with folders in a temporary directory, where each file holds
 * one value and a newline, the layout the readers poll. Tests rewrite or replace those files while
 * a service runs and wait until the published values follow. The tests cover the state service,
 * the default thresholds, the debug reader, the charger commands and the two CSV log services. The
 * FX toolkit is started once for the class, because the services publish to or are started on its
 * thread.
 */
package ch.schiller.services.embedded.smartbattery;

import static ch.schiller.services.FxToolkit.await;
import static ch.schiller.services.FxToolkit.awaitFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ch.schiller.services.FxToolkit;
import ch.schiller.services.spi.battery.EBatteryState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmartBatteryTest {

    /**
     * JUnit gives each test a new directory, so folder names can repeat between tests.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    /** Two batteries and a charger polled from their folders, published on the FX thread. */
    @Test
    void stateServicePublishesBatteryAndChargerState() throws Exception {
        // The charger starts as discharging and offline.
        final Path charger = folder("charger", "status", "Discharging", "online", "0");
        // Polls every 20 ms; the capacities 81 and 80 are expected to come out as 80, so the
        // fractional part of the 80.5 average is dropped.
        final SmartBatteryStateService service = new SmartBatteryStateService(Duration.ofMillis(20),
                List.of(new BatteryInfoReader(folder("bat0", "capacity", "81", "status", "Discharging")),
                        new BatteryInfoReader(folder("bat1", "capacity", "80", "status", "Discharging"))),
                new ChargerInfoReader(charger), SmartBatteryThresholds.createDefault());
        final AtomicBoolean changedOffFxThread = new AtomicBoolean();
        // The flag turns true once and stays true if any change arrives off the FX thread; changes
        // made on the FX thread leave it false.
        service.batteryStateProperty().addListener((o, old, state) -> changedOffFxThread.compareAndSet(false,
                !Platform.isFxApplicationThread()));
        service.start();
        try {
            // A capacity of 80 is at least the Full threshold of 77.
            awaitFx(() -> service.batteryStateProperty().get() == EBatteryState.Full
                    && service.capacityProperty().get() == 80 && !service.mainsPresentProperty().get());
            // Once the charger is online the state becomes Mains.
            Files.writeString(charger.resolve("online"), "1\n");
            awaitFx(() -> service.batteryStateProperty().get() == EBatteryState.Mains
                    && service.mainsPresentProperty().get());
            // charging wins over mains
            Files.writeString(charger.resolve("status"), "Charging\n");
            awaitFx(() -> service.batteryStateProperty().get() == EBatteryState.Charging);
        } finally {
            service.stop();
        }
        // Checked after stop, when all changes have arrived.
        assertFalse(changedOffFxThread.get());
    }

    @Test
    void thresholdsAndMissingOrUnreadableValues() throws Exception {
        final SmartBatteryThresholds thresholds = SmartBatteryThresholds.createDefault();
        // Default boundaries, traced: 77 gives Full, 76 High, 51 Medium, 26 Low and 15 Empty.
        assertEquals(List.of(EBatteryState.Full, EBatteryState.High, EBatteryState.Medium, EBatteryState.Low,
                EBatteryState.Empty), List.of(thresholds.getStateForCapacity(77), thresholds.getStateForCapacity(76),
                thresholds.getStateForCapacity(51), thresholds.getStateForCapacity(26),
                thresholds.getStateForCapacity(15)));
        // Printing is allowed only above 20, and the battery counts as empty at 10 or below.
        assertTrue(thresholds.isPrintingAllowed(21) && !thresholds.isPrintingAllowed(20));
        assertTrue(thresholds.isBatteryEmpty(10) && !thresholds.isBatteryEmpty(11));

        // no charger; the second battery has no capacity file, which counts as 0: (20 + 0) / 2 = 10
        final Path bat0 = folder("bat0", "capacity", "20", "status", "Discharging");
        // An empty folder: no capacity and no status file.
        final Path bat1 = folder("bat1");
        // A null charger reader is accepted and means no mains.
        final SmartBatteryStateService service = new SmartBatteryStateService(Duration.ofMillis(20),
                List.of(new BatteryInfoReader(bat0), new BatteryInfoReader(bat1)), null, thresholds);
        service.start();
        try {
            awaitFx(() -> service.batteryStateProperty().get() == EBatteryState.Empty
                    && service.capacityProperty().get() == 10 && service.batteryEmptyProperty().get()
                    && !service.printingAllowedProperty().get());
            // A directory in place of the file cannot be read, and an unreadable value gives
            // Unknown, unlike a missing file, which counts as 0.
            Files.createDirectory(bat1.resolve("capacity"));
            awaitFx(() -> service.batteryStateProperty().get() == EBatteryState.Unknown);
            // With the capacity missing again it is still 10 on average, yet charging is expected
            // to allow printing and clear the empty flag.
            Files.delete(bat1.resolve("capacity"));
            Files.writeString(bat0.resolve("status"), "Charging\n");
            awaitFx(() -> service.batteryStateProperty().get() == EBatteryState.Charging
                    && service.printingAllowedProperty().get() && !service.batteryEmptyProperty().get());
        } finally {
            service.stop();
        }
    }

    @Test
    void debugReaderSimulatesFromItsWindow() throws Exception {
        // The reader is created on the FX thread, and any windows it opens are hidden at the end
        // of the test.
        final DebugBatteryInfoReader reader = FxToolkit.call(DebugBatteryInfoReader::new);
        FxToolkit.run(() -> {
        });
        final SmartBatteryInfo info = reader.readBatteryInfo();
        // Expected default values with no input from its window.
        assertEquals(80, info.getCapacity());
        assertEquals("Discharging", info.getStatus());
        // Hiding a window removes it from Window.getWindows(), so the list is copied before
        // iterating.
        FxToolkit.run(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
    }

    @Test
    void chargerReturnsFalseWhenItsCommandFails() {
        // The test is skipped where the i2cset tool exists; elsewhere each command fails, so every
        // call must return false.
        assumeFalse(Files.exists(Paths.get("/usr/sbin/i2cset")), "never drive a real charge controller");
        final BatteryChargerService charger = new BatteryChargerService();
        assertFalse(charger.enableCharge(true));
        assertFalse(charger.enableCharge(false));
        assertFalse(charger.reset());
    }

    /** Both log services write their header and a row of what the readers read; a missing battery is left out. */
    @Test
    void logServicesWriteCsvRows() throws Exception {
        final BatteryStateLogService batteryLog = new BatteryStateLogService();
        // toRealPath resolves the folder, so it can be compared with the resolved link targets
        // under /proc/self/fd.
        final Path bat0 = folder("bat0", "capacity", "80", "status", "Discharging",
                "serial_number", "1A", "technology", "Li-ion", "temp", "253", "charge_now", "2500000", "voltage_now",
                "12600000", "current_now", "-500000", "time_to_empty_avg", "3723").toRealPath();
        batteryLog.getBatteryRootPaths().addAll(bat0, dir.resolve("missing"));
        final List<String> battery = runLog(batteryLog, () -> {
            batteryLog.csvOutputFileProperty().set(dir.resolve("battery.csv"));
            batteryLog.intervalProperty().set(Duration.ofMillis(20));
        }, dir.resolve("battery.csv"));
        assertEquals("Battery,Timestamp,Technology,S/N,Status,Capacity [%],CycleCount,Health,Temp [C],Charge [Ah],"
                + "ChargeMax [Ah],ChargeMaxDesign [Ah],Energy [Wh],EnergyMax [Wh],EnergyMaxDesign [Wh],Voltage [V],"
                + "VoltageMaxDesign [V],Current [A],ChargeDuration,RemainingDuration", battery.get(0));
        // Worked values: temp 253 gives 25.3 °C, charge_now 2500000 gives 2.5 Ah, voltage_now
        // 12600000 gives 12.6 V, current_now -500000 gives -0.5 A and 3723 s gives 1:02:03.
        // Missing values appear as -1, unknown, -1.0E-6 or -0:00:01, and serial 1A as 00026; the
        // varying timestamp is replaced by T.
        assertEquals("bat0,T,Li-ion,00026,Discharging,80,-1,unknown,25.3,2.5,-1.0E-6,-1.0E-6,-1.0E-6,-1.0E-6,-1.0E-6,"
                + "12.6,-1.0E-6,-0.5,-0:00:01,1:02:03", battery.get(1).replaceFirst(",\\d+,", ",T,"));
        // the battery files are closed once logging stops
        await(() -> openFiles().stream().noneMatch(file -> file.startsWith(bat0)));

        final ChargerStateLogService chargerLog = new ChargerStateLogService();
        final Path chargerFolder = folder("charger", "status", "Charging", "present", "1", "online", "0", "health",
                "Good");
        final List<String> charger = runLog(chargerLog, () -> {
            chargerLog.chargerRootPathProperty().set(chargerFolder);
            chargerLog.csvOutputFileProperty().set(dir.resolve("charger.csv"));
            chargerLog.intervalProperty().set(Duration.ofMillis(20));
        }, dir.resolve("charger.csv"));
        assertEquals("Timestamp,Present,Online,Status,Health", charger.get(0));
        // The charger row ends with a trailing comma.
        assertTrue(charger.get(1).matches("\\d+,true,false,Charging,Good,"), charger.get(1));
    }

    /** The files this process holds open. */
    private static List<Path> openFiles() throws IOException {
        // Each entry under /proc/self/fd on Linux is a symbolic link to a file held open by this
        // process.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.map(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor);
                } catch (final IOException ex) {
                    // A descriptor that closes while being listed keeps its own path, which never
                    // lies under a battery folder.
                    return descriptor;
                }
            }).collect(Collectors.toList());
        }
    }

    /**
     * Takes pairs of file name and value and writes each value with a trailing newline; an odd
     * count of arguments fails with an index error, and the folder must not exist yet.
     */
    private Path folder(final String name, final String... fileAndValue) throws Exception {
        final Path folder = Files.createDirectory(dir.resolve(name));
        for (int i = 0; i < fileAndValue.length; i += 2) {
            Files.writeString(folder.resolve(fileAndValue[i]), fileAndValue[i + 1] + "\n");
        }
        return folder;
    }

    /** Starts the log service on the FX thread, waits for two complete rows, cancels it and returns the lines. */
    private static List<String> runLog(final Service<?> service, final Runnable configure, final Path csv)
            throws Exception {
        // The service is configured and started inside one FX task, so it starts with all its
        // settings already set.
        FxToolkit.run(() -> {
            configure.run();
            service.start();
        });
        try {
            // Waiting for a third line means the row at index 1 has been fully written.
            await(() -> Files.exists(csv) && Files.readAllLines(csv).size() >= 3);
            return Files.readAllLines(csv);
        } finally {
            // Cancelled in finally, so the service stops even when waiting fails.
            FxToolkit.run(service::cancel);
        }
    }
}
