/*
 * Serves fixed values for voltage channels. Callers set them through putChannelData, and they come
 * back as JavaFX properties. No hardware is read, and startSensor and stopSensor do nothing.
 */
package ch.schiller.services.voltage;

import ch.schiller.services.spi.voltage.EVoltageChannel;
import ch.schiller.services.spi.voltage.IVoltageSensor;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.util.Pair;

/**
 * Dummy implementation of {@link IVoltageSensor} interface that simply returns registered values.
 */
public final class DummyVoltageSensor implements IVoltageSensor {

    /**
     * Each channel pairs a raw integer property with a voltage property.
     */
    private final EnumMap<EVoltageChannel, Pair<IntegerProperty, DoubleProperty>> channelData = new EnumMap<>(EVoltageChannel.class);

    public void putChannelData(EVoltageChannel channel, int rawValue, double voltageValue) {
        Pair<IntegerProperty, DoubleProperty> values = channelData.get(channel);
        if (values == null) {
            values = new Pair<>(new SimpleIntegerProperty(rawValue), new SimpleDoubleProperty(voltageValue));
            channelData.put(channel, values);
        } else {
            // Existing properties are updated in place, so listeners and bindings obtained earlier
            // see the new values.
            values.getKey().set(rawValue);
            values.getValue().set(voltageValue);
        }
    }

    public Collection<EVoltageChannel> getAvailableChannels() {
        // Returns a copy, so callers cannot change the stored channels.
        return new HashSet<>(channelData.keySet());
    }

    public ReadOnlyIntegerProperty rawValueProperty(EVoltageChannel voltageChannel) {
        final Pair<IntegerProperty, DoubleProperty> values = channelData.get(voltageChannel);
        // An unknown channel yields null here, whereas AbstractVoltageSensor throws for it.
        return values != null ? values.getKey() : null;
    }

    @Override
    public ReadOnlyDoubleProperty voltageProperty(EVoltageChannel voltageChannel) {
        final Pair<IntegerProperty, DoubleProperty> values = channelData.get(voltageChannel);
        return values != null ? values.getValue() : null;
    }

    @Override
    public ReadOnlyDoubleProperty filteredVoltageProperty(EVoltageChannel voltageChannel) {
        // Returns the same unfiltered voltage property as voltageProperty, so the filtered value
        // always equals the voltage that was set.
        final Pair<IntegerProperty, DoubleProperty> values = channelData.get(voltageChannel);
        return values != null ? values.getValue() : null;
    }

    public void startSensor() {
    }

    public void stopSensor() {
    }
}
