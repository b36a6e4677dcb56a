// Stand-in for the maker's ECG data processor library (ch.schiller.ecg.dataprocessor.spi.device.IADCDevice): an
// analog-to-digital converter that reads the raw values of all its channels.
package ch.schiller.ecg.dataprocessor.spi.device;

import ch.schiller.ecg.utils.IntegerList;

import java.io.IOException;

public interface IADCDevice {

    /** Bit width of a raw value, e.g. 12 for values from 0 to 4095. */
    int getResolution();

    /** The raw value of each channel, at the channel's index. */
    IntegerList readValues() throws IOException;
}
