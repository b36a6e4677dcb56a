// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.pipe.DynamicDataPipeFactory): builds
// the pipe of each channel of an acquisition and keeps the pipes built until cleared.
package ch.schiller.ecg.dataprocessor.pipe;

import ch.schiller.ecg.dataprocessor.LoggingErrorHandler;
import ch.schiller.ecg.dataprocessor.destination.DispatcherDestinationManager;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DynamicDataPipeFactory {

    private final List<DataPipe> pipes = new CopyOnWriteArrayList<>();

    public DataPipe createPipe(final ChannelMetaData channel, final Collection<DispatcherDestinationManager> destinations,
                               final LoggingErrorHandler errorHandler) {
        final DataPipe pipe = new DataPipe(channel, destinations, errorHandler);
        pipes.add(pipe);
        return pipe;
    }

    /** Closes and forgets the pipes built so far. */
    public void clearBuilders() {
        pipes.forEach(DataPipe::close);
        pipes.clear();
    }
}
