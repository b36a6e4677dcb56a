package ch.schiller.services.spi.voltage;

import java.util.Collection;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;

/**
 * Properties update only between startSensor and stopSensor.
 */
public interface IVoltageSensor {
	
	/**
	 * The channels available for reading voltages.
	 * 
	 * @return The channel collection.
	 */
	Collection<EVoltageChannel> getAvailableChannels();

	/**
	 * Unconverted ADC reading for the channel, before scaling to volts.
	 */
	ReadOnlyIntegerProperty rawValueProperty( EVoltageChannel channel );
	
	ReadOnlyDoubleProperty voltageProperty( EVoltageChannel channel );

	/**
	 * Smoothed counterpart of voltageProperty, for readings that should not follow every sample.
	 */
	ReadOnlyDoubleProperty filteredVoltageProperty( EVoltageChannel channel );

	/**
	 * Starts the voltage sensing.
	 */
	void startSensor();

	/**
	 * Stops the voltage sensing.
	 */
	void stopSensor();

}
