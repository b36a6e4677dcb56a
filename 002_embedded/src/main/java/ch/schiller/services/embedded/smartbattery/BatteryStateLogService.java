/*
 * Periodically samples a set of battery directories and writes one CSV line per present battery
 * until the task is interrupted. The service captures the paths, output file and interval when it
 * creates a task. The task opens one BatteryInfoReader per path and writes a header. It then
 * loops: read all batteries, publish the list as the task value, write and flush the lines, sleep.
 * On exit it flushes the disk cache, closes the readers and returns the last sample.
 */
package ch.schiller.services.embedded.smartbattery;

import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.fx.components.converter.DurationConverter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX service to log a set of Smart Batteries to a CSV file
 * 
 */
public class BatteryStateLogService extends Service<List<SmartBatteryInfo>> {
    
    private static final Logger LOG = LoggerFactory.getLogger(BatteryStateLogService.class);
    
    /**
     * Callers edit this list directly. Its contents are copied into a reader map when a task is
     * created, so later changes affect only the next run.
     */
    private final ObservableList<Path> batteryRootPaths = FXCollections.observableArrayList();
    /**
     * csvOutputFile and interval must both be set before the service starts; the task constructor
     * throws NullPointerException if either is null.
     */
    private final ObjectProperty<Path> csvOutputFile = new SimpleObjectProperty<>();
    private final ObjectProperty<Duration> interval = new SimpleObjectProperty<>();
    
    public ObservableList<Path> getBatteryRootPaths() {
        return batteryRootPaths;
    }
    
    public ObjectProperty<Path> csvOutputFileProperty() {
        return csvOutputFile;
    }

    public ObjectProperty<Duration> intervalProperty() {
        return interval;
    }
    
    @Override
    protected Task<List<SmartBatteryInfo>> createTask() {
        // Property values are read now, so changing them during a run has no effect on that run.
        return new BatteryStateLogTask(batteryRootPaths, csvOutputFile.get(), interval.get());
    }
    
    private static final class BatteryStateLogTask extends Task<List<SmartBatteryInfo>> {
        
        /**
         * Keyed by root path in a HashMap, so a duplicated path keeps one entry and batteries are
         * visited in the map's order, not the list order.
         */
        private final Map<Path, BatteryInfoReader> batteryInfoReaders;
        private final Path csvOutputFile;
        private final Duration interval;
        
        public BatteryStateLogTask(List<Path> batteryRootPaths, Path csvOutputFile, Duration interval) {
            this.csvOutputFile = Objects.requireNonNull(csvOutputFile);
            this.interval = Objects.requireNonNull(interval);
            
            this.batteryInfoReaders = new HashMap<>();

            for (Path batteryRootPath : batteryRootPaths) {
                batteryInfoReaders.put(batteryRootPath, new BatteryInfoReader(batteryRootPath));
            }
        }
        
        @Override
        protected List<SmartBatteryInfo> call() throws Exception {
            LOG.info("Starting battery state logging...");
            List<SmartBatteryInfo> latestBatteryInfos = null;
            
            try {
                // Files.newBufferedWriter with no options creates or truncates the file, so each
                // run starts a fresh log with its header.
                try (var csvWriter = Files.newBufferedWriter(csvOutputFile)) {
                    csvWriter.write(getCSVHeader());
                    csvWriter.flush();

                    // An interrupt either ends the loop at this check or surfaces as
                    // InterruptedException from sleep, which leaves through the finally block.
                    while (!Thread.currentThread().isInterrupted()) {
                        latestBatteryInfos = readBatteryInfos();
                        // updateValue publishes each sample to the task's value property while the
                        // loop is still running.
                        updateValue(latestBatteryInfos);

                        for (SmartBatteryInfo battery : latestBatteryInfos) {
                            csvWriter.write(getCSVValueLine(battery));
                        }
                        // Flushed once per sample, so the file holds every complete sample written
                        // so far.
                        csvWriter.flush();
                        
                        // The interval is a pause after each sample, so the period is the work
                        // time plus this, e.g. a 10 s interval plus 50 ms of reading and writing
                        // gives about 10.05 s between samples.
                        Thread.sleep(interval.toMillis());
                    }
                }
            } finally {
                // Clear the interrupt flag while flushing, then restore it
                boolean interrupted = Thread.interrupted();
                
                // Runs on every exit, normal or exceptional, including a failure to open the CSV
                // file.
                PlatformUtils.flushDiskCache();
                batteryInfoReaders.values().forEach(BatteryInfoReader::close);
                LOG.info("Battery state logging stopped");
                
                if( interrupted ){
                    Thread.currentThread().interrupt();
                }
            }
            
            // Reached only when the loop ends at its interrupt check, since an
            // InterruptedException from sleep propagates instead. The result is the latest sample,
            // or null if no sample was taken.
            return latestBatteryInfos;
        } 
        
        private List<SmartBatteryInfo> readBatteryInfos() throws IOException {
            final List<SmartBatteryInfo> result = new ArrayList<>(batteryInfoReaders.size());
            
            for (BatteryInfoReader batteryInfoReader : batteryInfoReaders.values()) {
                // A missing battery directory reads as null and is left out of the sample.
                final SmartBatteryInfo batteryInfo = batteryInfoReader.readBatteryInfo();
                if (batteryInfo != null) {
                    result.add(batteryInfo);
                }
            }
            
            // Wrapped as unmodifiable before it is both published through updateValue and written
            // to the CSV.
            return Collections.unmodifiableList(result);
        }
        
        private String getCSVHeader() {
            // Header columns follow getCSVValueLine field for field, and both header and value
            // lines end with CRLF.
            return "Battery,Timestamp,Technology,S/N,Status,Capacity [%],CycleCount,Health,Temp [C],"
                    + "Charge [Ah],ChargeMax [Ah],ChargeMaxDesign [Ah],Energy [Wh],EnergyMax [Wh],EnergyMaxDesign [Wh],"
                    + "Voltage [V],VoltageMaxDesign [V],Current [A],ChargeDuration,RemainingDuration\r\n";
        }
        
        private String getCSVValueLine(SmartBatteryInfo battery) {
            final StringBuilder buffer = new StringBuilder();
            
            buffer.append(battery.getBatteryInfoPath().getFileName().toString()).append(',');
            // The timestamp is milliseconds since the epoch, taken when each line is built, so
            // lines of one sample can differ slightly.
            buffer.append(System.currentTimeMillis()).append(',');
            buffer.append(battery.getTechnology()).append(',');
            buffer.append(battery.getSerialNumber()).append(',');
            buffer.append(battery.getStatus()).append(',');
            buffer.append(battery.getCapacity()).append(',');
            buffer.append(battery.getCycleCount()).append(',');
            buffer.append(battery.getHealth()).append(',');
            // Divided by 10, e.g. 253 becomes 25.3; an absent -1 prints as -0.1.
            buffer.append(battery.getTemperature()/10.0).append(',');
            
            // Divided by one million into the header's units, e.g. 2500000 becomes 2.5; an absent
            // -1 prints as -1.0E-6.
            buffer.append(battery.getCharge()/1000000.0).append(',');
            buffer.append(battery.getChargeMax()/1000000.0).append(',');
            buffer.append(battery.getChargeMaxDesign()/1000000.0).append(',');
            
            buffer.append(battery.getEnergy()/1000000.0).append(',');
            buffer.append(battery.getEnergyMax()/1000000.0).append(',');
            buffer.append(battery.getEnergyMaxDesign()/1000000.0).append(',');
            
            buffer.append(battery.getVoltage()/1000000.0).append(',');
            buffer.append(battery.getVoltageMaxDesign()/1000000.0).append(',');
            buffer.append(battery.getCurrent()/1000000.0).append(',');

            // A new DurationConverter is created for each duration. An absent value arrives as the
            // negative one-second Duration set by BatteryInfoReader.
            buffer.append(new DurationConverter().toString(battery.getChargeDuration())).append(',');
            buffer.append(new DurationConverter().toString(battery.getRemainingDuration()));
            
            buffer.append("\r\n");
            
            return buffer.toString();
        }
    }
    
}
