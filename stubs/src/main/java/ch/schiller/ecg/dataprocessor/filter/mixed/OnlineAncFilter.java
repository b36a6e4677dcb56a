// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.filter.mixed.OnlineAncFilter): the ANC filter (powerline and myogram noise); passes the
// samples on unchanged.
package ch.schiller.ecg.dataprocessor.filter.mixed;

import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.filter.PassThroughOnlineFilter;

public final class OnlineAncFilter extends PassThroughOnlineFilter {

    public OnlineAncFilter(final SignalMetaData2D inputMetaData, final EPowerlineFilter powerline) {
        super(inputMetaData, "ANC " + powerline);
    }
}
