/*
 * Logs the temperatures of a set of thermal sensors to a CSV file on a background thread until the
 * service is cancelled. The FX-side properties (output file, interval, sensor list) are read once
 * when a task is created, so changes only affect the next start or restart. The task writes a
 * header row of sensor names, then one row per interval holding a millisecond timestamp and each
 * sensor's current property value. For sensors named CPU and GPU a run might produce
 * "Timestamp,CPU,GPU" followed by rows like "12345,45.5,38.0".
 */
package ch.schiller.services.embedded.thermal;

import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.services.thermal.IThermalSensor;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service which creates a thermal state log as CSV file
 */
public class ThermalStateLogService extends Service<Void> {

    private final ObjectProperty<Path> csvOutputFile = new SimpleObjectProperty<>();
    private final ObjectProperty<Duration> interval = new SimpleObjectProperty<>();
    private final ObservableList<IThermalSensor> thermalSensors = FXCollections.observableArrayList();

    public ObservableList<IThermalSensor> getThermalSensors() {
        return thermalSensors;
    }

    public ObjectProperty<Path> csvOutputFileProperty() {
        return csvOutputFile;
    }

    public ObjectProperty<Duration> intervalProperty() {
        return interval;
    }

    @Override
    protected Task<Void> createTask() {
        // The output path and interval are read here, when the service starts, so later changes to
        // these properties do not affect a running task.
        return new ThermalStateLogTask(thermalSensors, csvOutputFile.get(), interval.get());
    }

    private static final class ThermalStateLogTask extends Task<Void> {

        private static final Logger LOG = LoggerFactory.getLogger(ThermalStateLogTask.class);
        /**
         * Rows end with CRLF whatever the host platform's separator is.
         */
        private static final String LINE_SEPARATOR = "\r\n";
        private static final String FIELD_SEPARATOR = ",";
        private final List<IThermalSensor> sensors;
        private final Path csvOutputFile;
        private final Duration interval;

        public ThermalStateLogTask(List<IThermalSensor> sensors, Path csvOutputFile, Duration interval) {
            // A copy, so sensors added or removed while logging runs change neither the columns
            // nor the list the task reads off the FX thread.
            this.sensors = new ArrayList<>(sensors);
            this.csvOutputFile = csvOutputFile;
            this.interval = interval;
        }

        @Override
        protected Void call() throws Exception {

            LOG.info("Starting thermal state logging...");
            // With no open options, Files.newBufferedWriter creates the file or truncates an
            // existing one, so every start begins a new log.
            try (BufferedWriter csvWriter = Files.newBufferedWriter(csvOutputFile)) {
                csvWriter.write(getCSVHeader());
                csvWriter.flush();

                // Cancelling interrupts the thread; usually this hits Thread.sleep, which throws
                // InterruptedException and leaves the loop through the finally block.
                while (!Thread.currentThread().isInterrupted()) {
                    csvWriter.write(getThermalValues());
                    csvWriter.flush();
                    // Flushing each row before sleeping keeps rows already written on disk if
                    // logging stops abruptly.
                    Thread.sleep(interval.toMillis());
                }
            } finally {
                // Clears the interrupt flag while flushDiskCache runs and restores it afterwards,
                // so that cleanup runs with the flag cleared and callers still see the interrupt.
                boolean interrupted = Thread.interrupted();
                PlatformUtils.flushDiskCache();
                LOG.info("Thermal state logging stopped");
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            return null;
        }

        private String getCSVHeader() {
            return "Timestamp" + FIELD_SEPARATOR
                    + sensors.stream().map(IThermalSensor::getName).collect(Collectors.joining(FIELD_SEPARATOR))
                    + LINE_SEPARATOR;
        }

        private String getThermalValues() {
            // Reads each sensor's property from this background thread; a sensor that failed to
            // read holds NaN and writes "NaN" in its column.
            return System.currentTimeMillis() + FIELD_SEPARATOR
                    + sensors.stream()
                    .map(s -> String.valueOf(s.temperatureProperty().get()))
                    .collect(Collectors.joining(FIELD_SEPARATOR))
                    + LINE_SEPARATOR;
        }

    }
}
