// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.filter.rnsf2.OnlineRNSF2Filter): the RNSF2 noise filter; passes the
// samples on unchanged.
package ch.schiller.ecg.dataprocessor.filter.rnsf2;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.filter.PassThroughOnlineFilter;

public final class OnlineRNSF2Filter extends PassThroughOnlineFilter {

    public OnlineRNSF2Filter(final SignalMetaData2D inputMetaData) {
        super(inputMetaData, "RNSF2");
    }
}
