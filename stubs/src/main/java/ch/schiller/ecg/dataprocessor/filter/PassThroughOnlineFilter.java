// Stand-in for the maker's ECG processing library: base of the signal filters, which pass the samples on unchanged
// and name themselves in the output metadata.
package ch.schiller.ecg.dataprocessor.filter;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.filter.IOnlineSignalFilter;

public abstract class PassThroughOnlineFilter implements IOnlineSignalFilter {

    private final SignalMetaData2D outputMetaData;

    protected PassThroughOnlineFilter(final SignalMetaData2D inputMetaData, final String name) {
        this.outputMetaData = inputMetaData.withFilter(name);
    }

    @Override
    public SignalMetaData2D getOutputMetaData() {
        return outputMetaData;
    }

    @Override
    public ISampleList2D filter(final ISampleList2D samples) {
        return samples;
    }
}
