// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.filter.IOnlineSignalFilter): a
// filter that processes the samples of a channel as they arrive.
package ch.schiller.ecg.dataprocessor.spi.filter;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

public interface IOnlineSignalFilter {

    /** The format of the samples this filter puts out. */
    SignalMetaData2D getOutputMetaData();

    ISampleList2D filter(ISampleList2D samples);
}
