/*
 * Reads a battery's state from a directory of small text files, one value per file, and assembles
 * it into a SmartBatteryInfo. The constructor creates one FileValueReader per file under the given
 * root, fourteen integer readers and four string readers. These serve every later read until close
 * releases them. readBatteryInfo returns null when the root directory is absent. It reads
 * capacity, status and serial number with readValue and substitutes -1 or "unknown" for any other
 * value that readOptionalValue leaves empty.
 */
package ch.schiller.services.embedded.smartbattery;

import ch.schiller.commons.io.IOUtils;
import ch.schiller.services.embedded.FileValueReader;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.LoggerFactory;

public class BatteryInfoReader implements Closeable {
    
    /**
     * File names resolved against the battery root, package-private and so visible to the rest of
     * this package.
     */
    final static String CAPACITY_PATH = "capacity";
    final static String CHARGE_MAX_PATH = "charge_full";
    final static String CHARGE_MAX_DESIGN_PATH = "charge_full_design";
    final static String CHARGE_PATH = "charge_now";
    final static String CURRENT_PATH = "current_now";
    final static String CYCLE_COUNT_PATH = "cycle_count";
    final static String ENERGY_MAX_PATH = "energy_full";
    final static String ENERGY_MAX_DESIGN_PATH = "energy_full_design";
    final static String ENERGY_PATH = "energy_now";
    final static String HEALTH_PATH = "health";
    final static String SERIAL_NUMBER_PATH = "serial_number";
    final static String STATUS_PATH = "status";
    final static String TECHNOLOGY_PATH = "technology";
    final static String REMAINING_DURATION_PATH = "time_to_empty_avg";
    final static String CHARGE_DURATION_PATH = "time_to_full_avg";
    final static String VOLTAGE_PATH = "voltage_now";
    final static String VOLTAGE_MAX_DESIGN_PATH = "voltage_max_design";
    final static String TEMPERATURE_PATH = "temp";
    
    /**
     * Used for the existence check in readBatteryInfo and copied into each result as its
     * batteryInfoPath.
     */
    private final Path batteryRootPath;

    /**
     * Created once in the constructor and reused for every read; close releases each of them.
     */
    private final FileValueReader<Integer> capacityReader, chargeMaxReader, chargeMaxDesignReader,
                                       chargeReader, currentReader, cycleCountReader, energyMaxReader,
                                       energyMaxDesignReader, energyReader, remainingDurationReader,
                                       chargeDurationReader, voltageReader, voltageMaxDesignReader, temperatureReader;
    private final FileValueReader<String> healthReader, serialNumberReader, statusReader, technologyReader;
    
    public BatteryInfoReader(Path batteryRootPath) {
        this.batteryRootPath = batteryRootPath;
        capacityReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(CAPACITY_PATH));
        statusReader = FileValueReader.newStringReader(batteryRootPath.resolve(STATUS_PATH), 16);
        chargeMaxReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(CHARGE_MAX_PATH));
        chargeMaxDesignReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(CHARGE_MAX_DESIGN_PATH));
        chargeReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(CHARGE_PATH));
        currentReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(CURRENT_PATH));
        cycleCountReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(CYCLE_COUNT_PATH));
        energyMaxReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(ENERGY_MAX_PATH));
        energyMaxDesignReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(ENERGY_MAX_DESIGN_PATH));
        energyReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(ENERGY_PATH));
        healthReader = FileValueReader.newStringReader(batteryRootPath.resolve(HEALTH_PATH), 16);
        // The serial number goes through parseSerialNumber instead of a plain string reader, so
        // the hexadecimal text in the file is reformatted as decimal.
        serialNumberReader = FileValueReader.newReader(batteryRootPath.resolve(SERIAL_NUMBER_PATH), 16, this::parseSerialNumber);
        technologyReader = FileValueReader.newStringReader(batteryRootPath.resolve(TECHNOLOGY_PATH), 16);
        remainingDurationReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(REMAINING_DURATION_PATH));
        chargeDurationReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(CHARGE_DURATION_PATH));
        voltageReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(VOLTAGE_PATH));
        voltageMaxDesignReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(VOLTAGE_MAX_DESIGN_PATH));
        temperatureReader = FileValueReader.newIntegerReader(batteryRootPath.resolve(TEMPERATURE_PATH));
    }

    /**
     * Reads only the capacity, without the root-directory check done by readBatteryInfo.
     */
    public Optional<Integer> readCapacity() throws IOException {
        return capacityReader.readOptionalValue();
    }
    
    public Optional<String> readStatus() throws IOException {
        return statusReader.readOptionalValue();
    }
    
    /**
     * Builds a new SmartBatteryInfo on every call, and an IOException from any reader propagates
     * to the caller.
     */
    public SmartBatteryInfo readBatteryInfo() throws IOException {
        final var info = new SmartBatteryInfo();
        
        // A missing root directory returns null before any value file is read.
        if (!Files.exists(batteryRootPath)) {
            return null;
        }
        info.setBatteryInfoPath(batteryRootPath);
        // Capacity, status and serial number use readValue. The fields below fall back to a
        // default whenever readOptionalValue is empty.
        info.setCapacity(capacityReader.readValue());
        info.setStatus(statusReader.readValue());
        info.setSerialNumber(serialNumberReader.readValue());
        // -1 marks an absent numeric value. Consumers see it as an ordinary number, e.g. the CSV
        // log divides it like any reading.
        info.setChargeMax(chargeMaxReader.readOptionalValue().orElse(-1));
        info.setChargeMaxDesign(chargeMaxDesignReader.readOptionalValue().orElse(-1));
        info.setCharge(chargeReader.readOptionalValue().orElse(-1));
        info.setCurrent(currentReader.readOptionalValue().orElse(-1));
        info.setCycleCount(cycleCountReader.readOptionalValue().orElse(-1));
        info.setEnergyMax(energyMaxReader.readOptionalValue().orElse(-1));
        info.setEnergyMaxDesign(energyMaxDesignReader.readOptionalValue().orElse(-1));
        info.setEnergy(energyReader.readOptionalValue().orElse(-1));
        info.setHealth(healthReader.readOptionalValue().orElse("unknown"));
        info.setTechnology(technologyReader.readOptionalValue().orElse("unknown"));
        // An absent duration becomes Duration.ofSeconds(-1), a negative one-second duration,
        // rather than zero or null.
        info.setRemainingDuration(Duration.ofSeconds(remainingDurationReader.readOptionalValue().orElse(-1)));
        info.setChargeDuration(Duration.ofSeconds(chargeDurationReader.readOptionalValue().orElse(-1)));
        info.setVoltage(voltageReader.readOptionalValue().orElse(-1));
        info.setVoltageMaxDesign(voltageMaxDesignReader.readOptionalValue().orElse(-1));
        info.setTemperature(temperatureReader.readOptionalValue().orElse(-1));
        
        return info;
    }
    
    @Override
    public void close() {
        IOUtils.closeQuietly(capacityReader);
        IOUtils.closeQuietly(chargeMaxReader);
        IOUtils.closeQuietly(chargeMaxDesignReader);
        IOUtils.closeQuietly(chargeReader);
        IOUtils.closeQuietly(currentReader);
        IOUtils.closeQuietly(cycleCountReader);
        IOUtils.closeQuietly(energyMaxReader);
        IOUtils.closeQuietly(energyMaxDesignReader);
        IOUtils.closeQuietly(energyReader);
        IOUtils.closeQuietly(healthReader);
        IOUtils.closeQuietly(serialNumberReader);
        IOUtils.closeQuietly(statusReader);
        IOUtils.closeQuietly(technologyReader);
        IOUtils.closeQuietly(remainingDurationReader);
        IOUtils.closeQuietly(chargeDurationReader);
        IOUtils.closeQuietly(voltageReader);
        IOUtils.closeQuietly(voltageMaxDesignReader);
        IOUtils.closeQuietly(temperatureReader);
    }
    
    /**
     * Receives the raw bytes and the count actually read. Only the first len bytes are decoded as
     * US-ASCII, trimmed, parsed as hexadecimal and printed with at least five decimal digits, e.g.
     * "1a2b\n" becomes 6699 and then "06699". Text that is not valid hex logs an error and yields
     * the literal "Error" without failing the whole read.
     */
    private String parseSerialNumber(byte[] fileData, int len) {
        try {
            final int value = Integer.parseInt(new String(fileData, 0, len, StandardCharsets.US_ASCII).trim(), 16);
            return String.format("%05d", value);
        } catch (NumberFormatException ex) {
            LoggerFactory.getLogger(BatteryInfoReader.class).error("Error while parsing battery S/N", ex);
            return "Error";
        }
    }
}
