// Stand-in for the maker's ADC hardware (ch.schiller.ecg.dataprocessor.spi.device.SimulatedADCDevice): a device
// that reports the raw channel values it is given.
package ch.schiller.ecg.dataprocessor.spi.device;

import ch.schiller.ecg.utils.IntegerList;

import java.io.IOException;

public class SimulatedADCDevice implements IADCDevice {

    private final int resolution;
    private volatile int[] rawValues = new int[0];

    public SimulatedADCDevice(final int resolution) {
        this.resolution = resolution;
    }

    /** Sets the raw values of channel 0, 1, ... read from now on. */
    public void setRawValues(final int... rawValues) {
        this.rawValues = rawValues.clone();
    }

    @Override
    public int getResolution() {
        return resolution;
    }

    @Override
    public IntegerList readValues() throws IOException {
        final IntegerList values = new IntegerList();
        for (final int value : rawValues) {
            values.add(value);
        }
        return values;
    }
}
