/*
 * Builds, for each ECG channel, the online filter chain for the chosen powerline and display
 * filters. createFilter puts an adaptive powerline filter first when it is not OFF, then appends
 * at most one display filter built on the metadata the previous stage outputs, and wraps the
 * stages in a CompoundOnlineFilter, or returns a NoopOnlineFilter when nothing was added.
 * Instances hold fixed settings; DataDevices creates a new one for each change.
 */
package ch.schiller.services.datamanager;

import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.ISignalFilterFactory;
import ch.schiller.ecg.dataprocessor.filter.CompoundOnlineFilter;
import ch.schiller.ecg.dataprocessor.filter.NoopOnlineFilter;
import ch.schiller.ecg.dataprocessor.filter.UpDownSamplingWrapperOnlineFilter;
import ch.schiller.ecg.dataprocessor.filter.lowpass.EMyogramConfiguration;
import ch.schiller.ecg.dataprocessor.filter.lowpass.OnlineAECSMyogramFilter;
import ch.schiller.ecg.dataprocessor.filter.lowpass.OnlineLowpassFilter;
import ch.schiller.ecg.dataprocessor.filter.lowpass.OnlineMyogramFilter;
import ch.schiller.ecg.dataprocessor.filter.mixed.OnlineAncFilter;
import ch.schiller.ecg.dataprocessor.filter.powerline.OnlineAdaptivePowerlineFilter;
import ch.schiller.ecg.dataprocessor.filter.rnsf2.OnlineRNSF2Filter;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.filter.IOnlineSignalFilter;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;

import java.util.ArrayList;
import java.util.List;

public final class ECGSignalFilterFactory implements ISignalFilterFactory {

    private final EApplicableFilter displayFilter;
    private final EPowerlineFilter powerlineFilter;

    public ECGSignalFilterFactory(EPowerlineFilter powerlineFilter, EApplicableFilter displayFilter) {
        this.displayFilter = displayFilter;
        this.powerlineFilter = powerlineFilter;
    }

    public EPowerlineFilter getPowerlineFilter() {
        return powerlineFilter;
    }

    public EApplicableFilter getDisplayFilter() {
        return displayFilter;
    }

    @Override
    public IOnlineSignalFilter createFilter(ChannelMetaData channelMetadata) {

        // Stages in order of application.
        final List<IOnlineSignalFilter> filterChain = new ArrayList<>();

        // Each stage is built with the metadata of the stage before it, so a stage that changes
        // the signal format passes the right format on.
        SignalMetaData2D latestInputMetaData = channelMetadata.getSampleDataInfo();
        if (powerlineFilter != EPowerlineFilter.OFF) {
            final IOnlineSignalFilter onlinePLFilter = new OnlineAdaptivePowerlineFilter(latestInputMetaData, powerlineFilter);

            filterChain.add(onlinePLFilter);

            latestInputMetaData = onlinePLFilter.getOutputMetaData();
        }

        switch (displayFilter) {
            // LP_25HZ, RNSF and ANC are wrapped in UpDownSamplingWrapperOnlineFilter, which
            // receives a function that builds the inner filter from metadata.
            case LP_25HZ:
                filterChain.add(new UpDownSamplingWrapperOnlineFilter(
                    latestInputMetaData,
                    OnlineAECSMyogramFilter::new));
                break;
            case LP_40HZ:
                filterChain.add(new OnlineMyogramFilter(latestInputMetaData, EMyogramConfiguration.Monitoring));
                break;
            case LP_150HZ:
                // Lowpass at 150 Hz applied directly to the incoming format.
                filterChain.add(new OnlineLowpassFilter(latestInputMetaData, 150));
                break;
            case RNSF:
                filterChain.add(new UpDownSamplingWrapperOnlineFilter(
                    latestInputMetaData,
                    OnlineRNSF2Filter::new));
                break;
            case ANC:
                filterChain.add(new UpDownSamplingWrapperOnlineFilter(
                    latestInputMetaData,
                    metadata -> new OnlineAncFilter(metadata, powerlineFilter)));
                break;
            // Any other display filter, such as OFF, adds no stage.
            default:
                break;
        }

        // Example: powerline OFF with display OFF leaves the chain empty and yields a no-op on the
        // channel's own metadata; powerline on with LP_40HZ yields a compound of two stages.
        return filterChain.isEmpty() ? new NoopOnlineFilter(channelMetadata.getSampleDataInfo())
            : new CompoundOnlineFilter(filterChain);
    }

}
