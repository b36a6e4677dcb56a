// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.filter.CompoundOnlineFilter): runs
// its filters one after the other.
package ch.schiller.ecg.dataprocessor.filter;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.filter.IOnlineSignalFilter;

import java.util.List;

public final class CompoundOnlineFilter implements IOnlineSignalFilter {

    private final List<IOnlineSignalFilter> filters;

    /** The filters in the order they run; not empty. */
    public CompoundOnlineFilter(final List<IOnlineSignalFilter> filters) {
        this.filters = List.copyOf(filters);
    }

    @Override
    public SignalMetaData2D getOutputMetaData() {
        return filters.get(filters.size() - 1).getOutputMetaData();
    }

    @Override
    public ISampleList2D filter(final ISampleList2D samples) {
        ISampleList2D result = samples;
        for (final IOnlineSignalFilter filter : filters) {
            result = filter.filter(result);
        }
        return result;
    }
}
