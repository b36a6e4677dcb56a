package ch.schiller.services.embedded.thermal;

import ch.schiller.services.TaskScheduler;
import ch.schiller.services.embedded.FileValueReader;
import ch.schiller.services.thermal.IThermalSensor;
import ch.schiller.services.thermal.ThermalException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation for reading temperature values from Linux thermal zone sensors. Thermal zones
 * are digital thermal sensors which can be found in /sys/class/thermal
 *
 */
public final class LinuxThermalZoneSensor implements IThermalSensor {

    private static final Logger LOG = LoggerFactory.getLogger(LinuxThermalZoneSensor.class);
    private static final String FILE_TEMPERATURE = "temp";
    private final String name;
    private final Path temperatureFile;
    /**
     * Written only on the FX application thread through Platform.runLater, so listeners bound to
     * it never run on the scheduler thread.
     */
    private final DoubleProperty temperatureProperty = new SimpleDoubleProperty();
    /**
     * Null while the sensor is not started; stopSensor clears it, so a stopped sensor can be
     * started again.
     */
    private ScheduledFuture<?> updateTask;

    /**
     * Creates a new sensor for the passed thermal_zone. Thermal zones are usually represented as
     * 'thermal_zoneX' folders within the /sys/class/thermal directory. This sensor implementation
     * assumes, that the temperature is read from a file 'temp' in that folder.
     *
     * @param name        An individual name of this sensor, which may be used to differentiate
     *                    multiple sensors of the same type (e.g. 'CPU').
     * @param thermalZone The path to the temperatures folder of the thermal zone
     * @throws ThermalException If the specified thermal zone was not found in the sysfs
     * @throws ThermalException If the sensor type does not exist within the specified thermal zone
     */
    public LinuxThermalZoneSensor(String name, Path thermalZone) {
        this(name, thermalZone, FILE_TEMPERATURE);
    }

    /**
     * Creates a new sensor for the passed thermal_zone. Thermal zones are usually represented as
     * 'thermal_zoneX' folders within the /sys/class/thermal directory.
     *
     * @param name            An individual name of this sensor, which may be used to differentiate
     *                        multiple sensors of the same type (e.g. 'CPU').
     * @param thermalZone     The path to the temperatures folder of the thermal zone
     * @param temperatureFile The temperature file relative to the thermal zone folder
     * @throws ThermalException If the specified thermal zone was not found in the sysfs
     * @throws ThermalException If the sensor type does not exist within the specified thermal zone
     */
    public LinuxThermalZoneSensor(String name, Path thermalZone, String temperatureFile) {
        // Both the zone folder and the temperature file must exist when the sensor is built;
        // otherwise construction fails at once instead of at the first scheduled read.
        if (!(Files.exists(thermalZone) && Files.exists(thermalZone.resolve(temperatureFile)))) {
            throw new ThermalException(String.format("Thermal zone not found in sysfs: %s", thermalZone));
        }
        this.name = name;
        // Resolved once here so every periodic read uses the same file.
        this.temperatureFile = thermalZone.resolve(temperatureFile);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ReadOnlyDoubleProperty temperatureProperty() {
        return temperatureProperty;
    }

    public void startSensor() {
        // The null check makes repeated calls harmless: only one periodic task is ever scheduled
        // per sensor.
        if (updateTask == null) {
            // internally the thermal values are updated every 5 seconds
            updateTask = TaskScheduler.getInstance().scheduleAtFixedRate(this::updateTemperature, 0, 5, TimeUnit.SECONDS);
        }
    }

    public void stopSensor() {
        if (updateTask != null) {
            // Passing false lets a read already in progress finish; it may still post one last
            // value to the FX thread.
            updateTask.cancel(false);
            updateTask = null;
        }
    }

    private void updateTemperature() {
        // The file read happens on the scheduler thread, and only the property update is handed to
        // the FX thread.
        double temperature = readTemperature();
        Platform.runLater(() -> temperatureProperty.set(temperature));
    }

    /**
     * Temperature values are read from a file within the thermal zone. The value returned
     * by this file is in millidegree Celcius and will be converted to
     * degree Celcius for this method.
     *
     * @return the current temperature in degree Celcius
     */
    synchronized double readTemperature() {
        try (FileValueReader<Integer> valueReader = FileValueReader.newIntegerReader(temperatureFile)) {
            // A missing or empty value becomes 0, so it shows as 0.0 degrees rather than NaN; for
            // example 45500 millidegrees gives 45.5.
            return valueReader.readOptionalValue().orElse(0) / 1_000.0;
        } catch (IOException ex) {
            LOG.error("Error while reading temperature from sensor '{}'", temperatureFile, ex);
            // NaN marks a failed read, so it can be told apart from a real reading and from the
            // 0.0 used for an empty value.
            return Double.NaN;
        }
    }

}
