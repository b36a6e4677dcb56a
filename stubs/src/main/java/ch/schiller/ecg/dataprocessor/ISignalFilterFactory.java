// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.ISignalFilterFactory): makes the
// filter of a channel's pipe.
package ch.schiller.ecg.dataprocessor;

import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.filter.IOnlineSignalFilter;

public interface ISignalFilterFactory {

    IOnlineSignalFilter createFilter(ChannelMetaData channelMetadata);
}
