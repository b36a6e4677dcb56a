// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.filter.lowpass.OnlineLowpassFilter): the lowpass filter; passes the
// samples on unchanged.
package ch.schiller.ecg.dataprocessor.filter.lowpass;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.filter.PassThroughOnlineFilter;

public final class OnlineLowpassFilter extends PassThroughOnlineFilter {

    public OnlineLowpassFilter(final SignalMetaData2D inputMetaData, final int cutoffFrequency) {
        super(inputMetaData, "lowpass " + cutoffFrequency + " Hz");
    }
}
