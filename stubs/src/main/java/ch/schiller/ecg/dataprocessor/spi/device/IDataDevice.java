// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.device.IDataDevice): a device
// that delivers samples to an acquisition.
package ch.schiller.ecg.dataprocessor.spi.device;

import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;

import java.util.Collection;

public interface IDataDevice {

    /** The ways this device can record; never empty. */
    Collection<DataDeviceProfile> getProfiles();

    /** Starts the device in the profile: from now on it hands the samples of the profile's channels to the sink. */
    void start(DataDeviceProfile profile, ISampleDataListener sink);

    void stop();
}
