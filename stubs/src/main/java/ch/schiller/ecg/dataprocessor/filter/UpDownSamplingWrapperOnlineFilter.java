// Stand-in for the maker's ECG processing library
// (ch.schiller.ecg.dataprocessor.filter.UpDownSamplingWrapperOnlineFilter): runs a filter made for another sample
// rate; here the rate stays as it is and the wrapped filter gets the input format.
package ch.schiller.ecg.dataprocessor.filter;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.filter.IOnlineSignalFilter;

import java.util.function.Function;

public final class UpDownSamplingWrapperOnlineFilter implements IOnlineSignalFilter {

    private final IOnlineSignalFilter wrapped;

    public UpDownSamplingWrapperOnlineFilter(final SignalMetaData2D inputMetaData,
                                             final Function<SignalMetaData2D, IOnlineSignalFilter> filterFactory) {
        this.wrapped = filterFactory.apply(inputMetaData);
    }

    @Override
    public SignalMetaData2D getOutputMetaData() {
        return wrapped.getOutputMetaData();
    }

    @Override
    public ISampleList2D filter(final ISampleList2D samples) {
        return wrapped.filter(samples);
    }
}
