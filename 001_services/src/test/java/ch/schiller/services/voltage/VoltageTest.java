/*
 * Tests the voltage sensors, the battery state service and the voltage range watchdog, with state
 * read through JavaFX properties. ADCDeviceVoltageSensor polls a simulated 12-bit ADC at a fixed
 * interval and turns raw readings into volts through a divider set for each channel.
 * BatteryStateService derives state, capacity and printing permission from the PowerSupply and
 * U_AKKU channels. DebugVoltageSensor takes its raw values from a window with a slider, while
 * DummyVoltageSensor has its values set directly. The timing checks use lower bounds a little
 * under the configured delays, so scheduling jitter does not fail them.
 */
package ch.schiller.services.voltage;

import static ch.schiller.services.FxToolkit.await;
import static ch.schiller.services.FxToolkit.awaitFx;
import static ch.schiller.services.spi.voltage.EVoltageChannel.PowerSupply;
import static ch.schiller.services.spi.voltage.EVoltageChannel.U_AKKU;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.dataprocessor.spi.device.SimulatedADCDevice;
import ch.schiller.ecg.utils.IntegerList;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.spi.battery.EBatteryState;
import ch.schiller.services.voltage.battery.BatteryStateService;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.Slider;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VoltageTest {

    /**
     * The sensors and services publish through JavaFX properties, so the toolkit is started once
     * for all tests.
     */
    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    /** The ADC sensor converts each channel's raw value between start and stop; the battery state follows. */
    @Test
    void adcSensorFeedsTheBatteryState() throws Exception {
        // The test flips this to make readValues throw while the sensor keeps polling.
        final AtomicBoolean failing = new AtomicBoolean();
        // Counts every poll, failed or not, so the test can wait for a given number of failed
        // reads.
        final AtomicInteger reads = new AtomicInteger();
        final SimulatedADCDevice device = new SimulatedADCDevice(12) {
            @Override
            public IntegerList readValues() throws IOException {
                reads.incrementAndGet();
                if (failing.get()) {
                    throw new IOException("conversion failed");
                }
                return super.readValues();
            }
        };
        // Raw values for channels 0 and 1 in order: PowerSupply 0 and U_AKKU 3413, which is 51195
        // / 4096 ≈ 12.50 V.
        device.setRawValues(0, 3413);
        // Polls every 20 ms.
        final ADCDeviceVoltageSensor sensor = new ADCDeviceVoltageSensor(device, Duration.ofMillis(20));
        // 2.5 V reference, 12 bits, divider (50 + 10) / 10: raw * 15 / 4096 volts
        sensor.registerChannel(PowerSupply, 0, 50, 10);
        // The same divider on channel 1.
        sensor.registerChannel(U_AKKU, 1, 50, 10);
        // The same settings as in batteryStateRules, where about 12.5 V with no supply gives High
        // with capacity 75.
        final BatteryStateService battery = FxToolkit.call(() -> new BatteryStateService(sensor, 13, 12, 11, 0.2, 10,
                javafx.util.Duration.minutes(1)));
        sensor.startSensor();
        awaitFx(() -> battery.batteryStateProperty().get() == EBatteryState.High && battery.capacityProperty().get() == 75);
        // The unfiltered voltage equals the exact conversion.
        assertEquals(3413 * 15 / 4096.0, sensor.voltageProperty(U_AKKU).get(), 1e-9);
        // With a constant input, the filtered voltage settles on the same value.
        assertEquals(3413 * 15 / 4096.0, sensor.filteredVoltageProperty(U_AKKU).get(), 1e-9);

        // PowerSupply 3600 gives 54000 / 4096 ≈ 13.18 V, above the 13 V mains level, so the state
        // turns Charging.
        device.setRawValues(3600, 3413);
        awaitFx(() -> battery.batteryStateProperty().get() == EBatteryState.Charging);

        // a failing read keeps the values and the updates go on
        failing.set(true);
        device.setRawValues(0, 3100);
        // At least three more reads must happen after this point, all of them failing.
        final int failedReads = reads.get() + 2;
        await(() -> reads.get() > failedReads);
        // PowerSupply still shows 3600 and not the 0 set during the failure, so failed reads
        // change nothing.
        assertEquals(3600, sensor.rawValueProperty(PowerSupply).get());
        failing.set(false);
        // Reads resume with supply 0 V and U_AKKU at 46500 / 4096 ≈ 11.35 V, below 12 V, which
        // gives Low.
        awaitFx(() -> battery.batteryStateProperty().get() == EBatteryState.Low);

        // stopped, the values stay; started again, they follow
        sensor.stopSensor();
        device.setRawValues(0, 3200);
        // Ten poll intervals, enough for a running sensor to pick up 3200.
        Thread.sleep(200);
        // Still the 3100 read before stopping.
        assertEquals(3100, sensor.rawValueProperty(U_AKKU).get());
        sensor.startSensor();
        await(() -> sensor.rawValueProperty(U_AKKU).get() == 3200);
        // Stopped, so no polling outlives the test.
        sensor.stopSensor();
    }

    /** The debug sensor's window sets the raw value of each channel until the sensor stops. */
    @Test
    void debugSensorReportsItsWindow() throws Exception {
        // A 12-bit conversion polled every 20 ms.
        final DebugVoltageSensor sensor = new DebugVoltageSensor(12, Duration.ofMillis(20), true);
        // The divider (30 + 10) / 10 gives a factor of 4 on channel 0.
        sensor.registerChannel(U_AKKU, 0, 30, 10);
        sensor.startSensor();
        // The window opens asynchronously, so the test polls for its title.
        awaitFx(() -> window("System Voltages") != null);
        final Stage window = FxToolkit.call(() -> window("System Voltages"));
        // Before the slider moves, the raw value is 4000: 4000 * 2.5 / 4096 * 4 ≈ 9.77 V.
        assertEquals(4000 * 2.5 / 4096 * 4, FxToolkit.call(() -> sensor.voltageProperty(U_AKKU).get()));

        // Moving the slider writes its value as the raw reading.
        FxToolkit.run(() -> ((Slider) window.getScene().lookup(".slider")).setValue(2048));
        // 2048 * 2.5 / 4096 * 4 is exactly 5.0 V.
        awaitFx(() -> sensor.rawValueProperty(U_AKKU).get() == 2048 && sensor.voltageProperty(U_AKKU).get() == 5.0);
        sensor.stopSensor();
        // Stopping the sensor closes its window.
        awaitFx(() -> !window.isShowing());
    }

    /** Falling states take the plain thresholds, rising ones the hysteresis above them; mains from 13 V. */
    @Test
    void batteryStateRules() throws Exception {
        final DummyVoltageSensor sensor = new DummyVoltageSensor();
        sensor.putChannelData(PowerSupply, 0, 0);
        sensor.putChannelData(U_AKKU, 0, 12.5);
        final BatteryStateService battery = FxToolkit.call(() -> {
            final BatteryStateService service = new BatteryStateService(sensor, 13, 12, 11, 0.2, 10,
                    javafx.util.Duration.millis(300));
            service.batteryVoltageProperty().set(12);
            return service;
        });
        // At 12.5 V with no supply: High, capacity 75, printing allowed.
        assertEquals(List.of(EBatteryState.High, 75, true), FxToolkit.call(() -> List.of(
                battery.batteryStateProperty().get(), battery.capacityProperty().get(), battery.printingAllowedProperty().get())));
        // Trace: 11.9 falls below 12, giving Low; 12.1 is under 12.2 and stays Low; 12.3 gives
        // High; 10.9 falls below 11, giving Empty; 11.1 is under 11.2 and stays Empty.
        final List<EBatteryState> states = List.of(akku(sensor, battery, 11.9), akku(sensor, battery, 12.1),
                akku(sensor, battery, 12.3), akku(sensor, battery, 10.9), akku(sensor, battery, 11.1));
        assertEquals(List.of(EBatteryState.Low, EBatteryState.Low, EBatteryState.High, EBatteryState.Empty,
                EBatteryState.Empty), states);
        // In Empty the capacity is 5 and printing is blocked.
        assertEquals(List.of(5, false), FxToolkit.call(() -> List.of(battery.capacityProperty().get(),
                battery.printingAllowedProperty().get())));

        // the undervoltage flag rises only after the whole delay below the threshold, and charging clears it
        final long start = System.nanoTime();
        // 9.5 V on the separate battery voltage input starts the 300 ms undervoltage delay.
        FxToolkit.run(() -> battery.batteryVoltageProperty().set(9.5));
        awaitFx(battery.batteryEmptyProperty()::get);
        // At least 250 ms, a margin under 300 ms for timer granularity.
        assertTrue(System.nanoTime() - start >= Duration.ofMillis(250).toNanos());
        // Supply at the 13 V mains level switches the state to Charging.
        FxToolkit.run(() -> sensor.putChannelData(PowerSupply, 0, 13));
        // Charging clears the undervoltage flag and allows printing again, although U_AKKU is
        // still 11.1 V.
        assertEquals(List.of(EBatteryState.Charging, false, true), FxToolkit.call(() -> List.of(
                battery.batteryStateProperty().get(), battery.batteryEmptyProperty().get(),
                battery.printingAllowedProperty().get())));

        // A sensor with no channels registered provides no readings at all.
        final BatteryStateService noChannels = FxToolkit.call(() -> new BatteryStateService(new DummyVoltageSensor(),
                13, 12, 11, 0.2, 10, javafx.util.Duration.minutes(1)));
        // With no readings the state is Unknown and printing is not allowed.
        assertEquals(EBatteryState.Unknown, noChannels.batteryStateProperty().get());
        assertFalse(noChannels.printingAllowedProperty().get());
    }

    /** The watchdog elapses only after the value stayed in range for the whole time, from its last entry. */
    @Test
    void watchdogElapsesOnlyAfterTheWholeTimeInRange() throws Exception {
        // In range between 11 and 13 V, for 300 ms.
        final VoltageRangeWatchdog watchdog = new VoltageRangeWatchdog(11, 13, Duration.ofMillis(300));
        FxToolkit.run(() -> watchdog.voltageProperty().set(12));
        Thread.sleep(100);
        // 13.5 V leaves the range and discards the 100 ms already spent at 12 V.
        FxToolkit.run(() -> watchdog.voltageProperty().set(13.5));
        final long start = System.nanoTime();
        // 13 V counts as in range, since the bounds are included, so the 300 ms are timed from
        // here.
        FxToolkit.run(() -> watchdog.voltageProperty().set(13));
        awaitFx(watchdog.voltageInRangeProperty()::get);
        assertTrue(System.nanoTime() - start >= Duration.ofMillis(250).toNanos());
        // Leaving the range clears the flag at once, without any delay.
        FxToolkit.run(() -> watchdog.voltageProperty().set(10.9));
        assertFalse(watchdog.voltageInRangeProperty().get());
    }

    /** Sets the accumulator voltage and returns the state once the service has taken it in on the FX thread. */
    private static EBatteryState akku(final DummyVoltageSensor sensor, final BatteryStateService battery,
            final double volts) throws Exception {
        FxToolkit.run(() -> sensor.putChannelData(U_AKKU, 0, volts));
        return FxToolkit.call(() -> battery.batteryStateProperty().get());
    }

    private static Stage window(final String title) {
        // Searches the open JavaFX windows for a Stage with this title and returns null if none
        // matches; the callers run it on the FX thread.
        return (Stage) Window.getWindows().stream()
                .filter(window -> window instanceof Stage && title.equals(((Stage) window).getTitle()))
                .findFirst().orElse(null);
    }
}
