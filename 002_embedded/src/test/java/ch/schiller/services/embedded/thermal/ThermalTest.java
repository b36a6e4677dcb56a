/*
 * Tests LinuxThermalZoneSensor against a zone folder whose temp file holds millidegrees, and
 * ThermalStateLogService writing the sensor's readings as CSV rows. It also covers how the sensor
 * handles a missing zone and an empty or unreadable temp file.
 */
package ch.schiller.services.embedded.thermal;

import static ch.schiller.services.FxToolkit.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.services.FxToolkit;
import ch.schiller.services.thermal.ThermalException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThermalTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    /** The sensor reads its thermal zone folder and the log service writes it as CSV. */
    @Test
    void sensorReadsZoneAndLogServiceWritesIt() throws Exception {
        final Path zone = Files.createDirectory(dir.resolve("thermal_zone0"));
        // 45500 millidegrees, expected to read as 45.5 °C.
        Files.writeString(zone.resolve("temp"), "45500\n");
        final LinuxThermalZoneSensor sensor = new LinuxThermalZoneSensor("CPU", zone);
        final ThermalStateLogService log = new ThermalStateLogService();
        final Path csv = dir.resolve("thermal.csv");
        sensor.startSensor();
        try {
            // The property is read on the FX thread and polled until the sensor's first reading
            // arrives.
            await(() -> FxToolkit.call(() -> sensor.temperatureProperty().get()) == 45.5);
            FxToolkit.run(() -> {
                log.getThermalSensors().add(sensor);
                log.csvOutputFileProperty().set(csv);
                log.intervalProperty().set(Duration.ofMillis(20));
                log.start();
            });
            // A header and two rows, so the first data row is complete.
            await(() -> Files.exists(csv) && Files.readAllLines(csv).size() >= 3);
            final List<String> lines = Files.readAllLines(csv);
            assertEquals("Timestamp,CPU", lines.get(0));
            assertTrue(lines.get(1).matches("\\d+,45\\.5"), lines.get(1));
        } finally {
            // The log service is cancelled before the sensor it reads is stopped.
            FxToolkit.run(log::cancel);
            sensor.stopSensor();
        }
    }

    @Test
    void missingZoneFailsAndEmptyOrUnreadableValuesRead() throws Exception {
        // Construction fails both for a missing folder and for a folder without a temp file.
        assertThrows(ThermalException.class, () -> new LinuxThermalZoneSensor("CPU", dir.resolve("none")));
        assertThrows(ThermalException.class, () -> new LinuxThermalZoneSensor("CPU", dir));
        final Path temperature = Files.writeString(dir.resolve("temp"), "");
        final LinuxThermalZoneSensor sensor = new LinuxThermalZoneSensor("CPU", dir);
        // An empty temp file reads as 0.0, but a temp path that is a directory reads as NaN.
        assertEquals(0.0, sensor.readTemperature());
        Files.delete(temperature);
        Files.createDirectory(temperature);
        assertTrue(Double.isNaN(sensor.readTemperature()));
    }
}
