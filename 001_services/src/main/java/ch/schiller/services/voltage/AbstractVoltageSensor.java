/*
 * Base for voltage sensors that keeps one VoltageMeasurement per registered channel and refreshes
 * them on a fixed schedule. Each channel is registered with its ADC index and divider resistors,
 * and its measurement converts raw values to volts and filters them. startSensor schedules the
 * subclass's updateSensorValues on the shared TaskScheduler, and stopSensor cancels it. The
 * property getters expose each channel's raw, voltage and filtered values.
 */
package ch.schiller.services.voltage;

import ch.schiller.services.TaskScheduler;
import ch.schiller.services.spi.voltage.EVoltageChannel;
import ch.schiller.services.spi.voltage.IVoltageSensor;

import java.time.Duration;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;

/**
 * Abstract base class for {@link IVoltageSensor} implementations.
 */
public abstract class AbstractVoltageSensor implements IVoltageSensor {

    /**
     * EnumMap keyed by channel. Registering a channel again replaces its measurement, so
     * properties fetched earlier no longer receive updates.
     */
    private final Map<EVoltageChannel, VoltageMeasurement> voltageMeasurements;

    private final int resolution;
    private final Duration refreshInterval;

    private ScheduledFuture<?> updateTask;

    public AbstractVoltageSensor(int resolution, Duration refreshInterval) {
        this.resolution = resolution;
        this.refreshInterval = refreshInterval;
        this.voltageMeasurements = new EnumMap<>(EVoltageChannel.class);
    }

    public int getResolution() {
        return resolution;
    }

    Collection<VoltageMeasurement> getMeasurements() {
        return voltageMeasurements.values();
    }

    /**
     * An unregistered channel raises NoSuchElementException here instead of returning null.
     */
    VoltageMeasurement getMeasurement(EVoltageChannel voltageChannel) {
        final VoltageMeasurement measurement = voltageMeasurements.get(voltageChannel);
        if (measurement == null) {
            throw new NoSuchElementException(String.format("No channel %s registered for this voltage sensor", voltageChannel));
        }
        return measurement;
    }

    public void registerChannel(EVoltageChannel channel, int adcChannelIdx, int resistanceVor, int resistanceGnd) {
        // Example with resolution 12 and both resistors at 10000: a raw value of 4000 gives 4000 *
        // 2.5 / 4096 * 20000 / 10000 ≈ 4.88 V.
        final Function<Integer, Double> rawToVoltageConverter = new VoltageMeasurement.DefaultFormula(resistanceVor, resistanceGnd, resolution);
        voltageMeasurements.put(channel, new VoltageMeasurement(adcChannelIdx, rawToVoltageConverter));
    }


    @Override
    public ReadOnlyDoubleProperty voltageProperty(EVoltageChannel voltageChannel) {
        return getMeasurement(voltageChannel).valueProperty();
    }

    public ReadOnlyIntegerProperty rawValueProperty(EVoltageChannel voltageChannel) {
        return getMeasurement(voltageChannel).rawValueProperty();
    }

    @Override
    public ReadOnlyDoubleProperty filteredVoltageProperty(EVoltageChannel voltageChannel) {
        return getMeasurement(voltageChannel).filteredValueProperty();
    }

    public Collection<EVoltageChannel> getAvailableChannels() {
        // Returns a copy, so callers cannot change the set of registered channels.
        return new HashSet<>(voltageMeasurements.keySet());
    }

    public void startSensor() {
        // Calls while a task is already scheduled do nothing. The first update runs at once, then
        // one runs every refreshInterval, counted in nanoseconds.
        if (updateTask == null) {
            updateTask = TaskScheduler.getInstance().scheduleAtFixedRate(() -> updateSensorValues(), 0, refreshInterval.toNanos(), TimeUnit.NANOSECONDS);
        }
    }

    public void stopSensor() {
        if (updateTask != null) {
            // Passing false lets an update already in progress finish. Clearing the field lets a
            // later startSensor schedule a new task.
            updateTask.cancel(false);
            updateTask = null;
        }
    }

    /**
     * Update the sensor values of all registered channels.
     */
    protected abstract void updateSensorValues();
}
