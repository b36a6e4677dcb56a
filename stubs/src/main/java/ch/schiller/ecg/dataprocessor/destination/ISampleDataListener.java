// Stand-in for the maker's ECG processing library
// (ch.schiller.ecg.dataprocessor.destination.ISampleDataListener): receives the processed samples of a channel.
package ch.schiller.ecg.dataprocessor.destination;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;

public interface ISampleDataListener {

    void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples);
}
