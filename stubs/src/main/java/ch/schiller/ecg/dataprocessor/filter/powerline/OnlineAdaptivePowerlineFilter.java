// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.filter.powerline.OnlineAdaptivePowerlineFilter): the adaptive powerline filter; passes the
// samples on unchanged.
package ch.schiller.ecg.dataprocessor.filter.powerline;

import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.filter.PassThroughOnlineFilter;

public final class OnlineAdaptivePowerlineFilter extends PassThroughOnlineFilter {

    public OnlineAdaptivePowerlineFilter(final SignalMetaData2D inputMetaData, final EPowerlineFilter frequency) {
        super(inputMetaData, "powerline " + frequency);
    }
}
