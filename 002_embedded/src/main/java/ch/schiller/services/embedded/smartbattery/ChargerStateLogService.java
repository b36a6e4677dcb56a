/*
 * Runs a background JavaFX Service that reads the charger state through a ChargerInfoReader at a
 * fixed pause and appends each reading as one CSV row to a file. Each reading is also published as
 * the service's value. The three properties are read only when createTask builds a new task, so a
 * change takes effect at the next start or restart. The task loops until its thread is
 * interrupted. It then closes the reader and writer, flushes the platform disk cache and logs the
 * stop.
 */
package ch.schiller.services.embedded.smartbattery;

import ch.schiller.commons.platform.PlatformUtils;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically writes the charger state as CSV file to the disk. The behaviour of this service can be customized by accessing its controlling properties.
 */
public class ChargerStateLogService extends Service<ChargerInfo> {

    private static final Logger LOG = LoggerFactory.getLogger(ChargerStateLogService.class);

    //<editor-fold defaultstate="collapsed" desc="Properties">
    private final ObjectProperty<Path> chargerRootPath = new SimpleObjectProperty<>();
    private final ObjectProperty<Path> csvOutputFile = new SimpleObjectProperty<>();
    private final ObjectProperty<Duration> interval = new SimpleObjectProperty<>();

    public ObjectProperty<Path> chargerRootPathProperty() {
        return this.chargerRootPath;
    }

    public ObjectProperty<Path> csvOutputFileProperty() {
        return this.csvOutputFile;
    }

    public ObjectProperty<Duration> intervalProperty() {
        return this.interval;
    }
    //</editor-fold>

    @Override
    protected Task<ChargerInfo> createTask() {
        // All three properties must be set before the service starts, because the task
        // dereferences each of them: the root path is resolved, the output file is opened and the
        // interval is converted to milliseconds.
        return new ChargerStateLogTask(this.chargerRootPath.get(), this.csvOutputFile.get(), this.interval.get());
    }


    /**
     * Task which writes charger information to the disk. This task terminates if it is interrupted.
     *
     * @see Thread#interrupt()
     */
    private static final class ChargerStateLogTask extends Task<ChargerInfo> {

        private final Path chargerRootPath;
        private final Path csvOutputFile;
        private final Duration interval;


        public ChargerStateLogTask(final Path chargerRootPath, final Path csvOutputFile, final Duration interval) {
            this.chargerRootPath = chargerRootPath;
            this.csvOutputFile = csvOutputFile;
            this.interval = interval;
        }

        @Override
        protected ChargerInfo call() throws Exception {
            LOG.info("Starting charger state logging...");

            ChargerInfo currentInfo = null;
            // Files.newBufferedWriter with no options creates the file or truncates an existing
            // one, so each run starts a fresh CSV with its own header.
            try (final ChargerInfoReader reader = new ChargerInfoReader(this.chargerRootPath);
                 final BufferedWriter csvWriter = Files.newBufferedWriter(this.csvOutputFile)) {
                // Write header
                csvWriter.write(this.getCSVHeader());
                csvWriter.flush();

                // Start reading values until interrupted
                while (!Thread.currentThread().isInterrupted()) {
                    currentInfo = reader.readChargerInfo();
                    // updateValue makes this reading the task's current value, which the service
                    // exposes to observers as its value property.
                    this.updateValue(currentInfo);

                    csvWriter.write(this.getCSVValueLine(currentInfo));
                    csvWriter.flush();

                    // Sleeping while the interrupt flag is set throws InterruptedException, which
                    // also ends the loop; in both cases the finally block runs and the resources
                    // are closed.
                    Thread.sleep(this.interval.toMillis());
                }
            } finally {
                // Thread.interrupted reads and clears the flag while the disk cache is flushed and
                // the stop is logged; the flag is set again afterwards, so callers still see the
                // interrupt.
                final boolean interrupted = Thread.interrupted();
                // flush from the cache to the disk
                PlatformUtils.flushDiskCache();

                LOG.info("Charger state logging stopped");
                if (interrupted) {
                    // restore the interrupt flag
                    Thread.currentThread().interrupt();
                }
            }

            // Holds the last reading, or null if the thread was already interrupted before the
            // first read.
            return currentInfo;
        }

        private String getCSVHeader() {
            return "Timestamp,Present,Online,Status,Health\r\n";
        }

        /**
         * Builds one CRLF-terminated row in header order, with the time in epoch milliseconds. For
         * example, a present, online charger gives a row such as 123,true,true,Charging,Good,
         * followed by CRLF. A null status or health is appended as the text null.
         */
        private String getCSVValueLine(final ChargerInfo info) {
            final StringBuilder buffer = new StringBuilder();

            buffer.append(System.currentTimeMillis()).append(',');
            buffer.append(info.isPresent()).append(',');
            buffer.append(info.isOnline()).append(',');
            buffer.append(info.getStatus()).append(',');
            buffer.append(info.getHealth()).append(',');

            buffer.append("\r\n");
            return buffer.toString();
        }
    }
}
