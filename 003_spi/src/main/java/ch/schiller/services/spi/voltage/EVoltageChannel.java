package ch.schiller.services.spi.voltage;

/**
 *
 * Channels for ADC voltage
 */
public enum EVoltageChannel {
	/**
	 * Constants with a leading underscore name voltages that cannot start a Java identifier.
	 */
	_5V, _3V3, PrinterSupply, VLED, PowerSupply, _10V, VCOM, U_AKKU
}
