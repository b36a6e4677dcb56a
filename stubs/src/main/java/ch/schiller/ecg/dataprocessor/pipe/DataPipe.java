// Stand-in for the maker's ECG processing library: the pipe of one channel: its wave samples run through one filter
// per signal filter factory, then go to every destination under the channel's output metadata.
package ch.schiller.ecg.dataprocessor.pipe;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.ISignalFilterFactory;
import ch.schiller.ecg.dataprocessor.LoggingErrorHandler;
import ch.schiller.ecg.dataprocessor.destination.DispatcherDestinationManager;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.filter.IOnlineSignalFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DataPipe {

    private final ChannelMetaData input;
    private final List<DispatcherDestinationManager> destinations;
    private final LoggingErrorHandler errorHandler;
    private List<IOnlineSignalFilter> filters = List.of();
    private ChannelMetaData output;

    DataPipe(final ChannelMetaData input, final Collection<DispatcherDestinationManager> destinations,
             final LoggingErrorHandler errorHandler) {
        this.input = input;
        this.destinations = List.copyOf(destinations);
        this.errorHandler = errorHandler;
        this.output = input;
        destinations.forEach(destination -> destination.registerChannel(input));
    }

    /** Makes the filters anew from the factories; numeric channels are not filtered. */
    public synchronized void setFilterFactories(final Collection<ISignalFilterFactory> factories) {
        final List<IOnlineSignalFilter> newFilters = new ArrayList<>();
        SignalMetaData2D metaData = input.getSampleDataInfo();
        if (input.getDataType() == EDataType.WAVEDATA) {
            for (final ISignalFilterFactory factory : factories) {
                final IOnlineSignalFilter filter = factory.createFilter(
                    new ChannelMetaData(input.getName(), input.getDataType(), metaData));
                newFilters.add(filter);
                metaData = filter.getOutputMetaData();
            }
        }
        filters = newFilters;
        final ChannelMetaData newOutput = new ChannelMetaData(input.getName(), input.getDataType(), metaData);
        for (final DispatcherDestinationManager destination : destinations) {
            destination.unregisterChannel(output);
            destination.registerChannel(newOutput);
        }
        output = newOutput;
    }

    public synchronized void push(final ISampleList2D samples) {
        try {
            ISampleList2D result = samples;
            for (final IOnlineSignalFilter filter : filters) {
                result = filter.filter(result);
            }
            for (final DispatcherDestinationManager destination : destinations) {
                destination.sampleDataAdded(output, result);
            }
        } catch (final RuntimeException ex) {
            errorHandler.handleError("pipe of channel " + input.getName(), ex);
        }
    }

    public synchronized void close() {
        destinations.forEach(destination -> destination.unregisterChannel(output));
    }
}
