// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.filter.lowpass.OnlineAECSMyogramFilter): the AECS myogram filter (25 Hz); passes the
// samples on unchanged.
package ch.schiller.ecg.dataprocessor.filter.lowpass;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.filter.PassThroughOnlineFilter;

public final class OnlineAECSMyogramFilter extends PassThroughOnlineFilter {

    public OnlineAECSMyogramFilter(final SignalMetaData2D inputMetaData) {
        super(inputMetaData, "AECS myogram");
    }
}
