// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile): one way a
// device can record: its lead configuration and the channels it then delivers.
package ch.schiller.ecg.dataprocessor.spi;

import ch.schiller.ecg.ELeadConfiguration;

import java.util.List;

public final class DataDeviceProfile {

    private final ELeadConfiguration leadConfiguration;
    private final List<ChannelMetaData> channels;

    public DataDeviceProfile(final ELeadConfiguration leadConfiguration, final List<ChannelMetaData> channels) {
        this.leadConfiguration = leadConfiguration;
        this.channels = List.copyOf(channels);
    }

    public ELeadConfiguration getLeadConfiguration() {
        return leadConfiguration;
    }

    public List<ChannelMetaData> getChannels() {
        return channels;
    }
}
