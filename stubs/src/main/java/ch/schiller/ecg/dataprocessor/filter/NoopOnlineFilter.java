// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.filter.NoopOnlineFilter): a filter
// that does nothing.
package ch.schiller.ecg.dataprocessor.filter;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.filter.IOnlineSignalFilter;

public final class NoopOnlineFilter implements IOnlineSignalFilter {

    private final SignalMetaData2D metaData;

    public NoopOnlineFilter(final SignalMetaData2D metaData) {
        this.metaData = metaData;
    }

    @Override
    public SignalMetaData2D getOutputMetaData() {
        return metaData;
    }

    @Override
    public ISampleList2D filter(final ISampleList2D samples) {
        return samples;
    }
}
