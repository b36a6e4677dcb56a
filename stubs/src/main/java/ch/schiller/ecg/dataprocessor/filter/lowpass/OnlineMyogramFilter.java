// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.filter.lowpass.OnlineMyogramFilter): the myogram (muscle tremor) filter; passes the
// samples on unchanged.
package ch.schiller.ecg.dataprocessor.filter.lowpass;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.filter.PassThroughOnlineFilter;

public final class OnlineMyogramFilter extends PassThroughOnlineFilter {

    public OnlineMyogramFilter(final SignalMetaData2D inputMetaData, final EMyogramConfiguration configuration) {
        super(inputMetaData, "myogram " + configuration);
    }
}
