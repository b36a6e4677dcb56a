// Stand-in for the maker's ECG processing library
// (ch.schiller.ecg.dataprocessor.destination.DispatcherDestinationManager): one destination of the pipes; keeps the
// channels delivered to it and hands their samples to its listeners.
package ch.schiller.ecg.dataprocessor.destination;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DispatcherDestinationManager implements ISampleDataListener {

    private final List<ISampleDataListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ChannelMetaData> channels = new CopyOnWriteArrayList<>();

    public void addSampleDataListener(final ISampleDataListener listener) {
        listeners.add(listener);
    }

    public void removeSampleDataListener(final ISampleDataListener listener) {
        listeners.remove(listener);
    }

    /** The channels the pipes currently deliver here, in the order they were registered. */
    public List<ChannelMetaData> getRegisteredChannels() {
        return List.copyOf(channels);
    }

    public void registerChannel(final ChannelMetaData channel) {
        channels.add(channel);
    }

    public void unregisterChannel(final ChannelMetaData channel) {
        channels.remove(channel);
    }

    @Override
    public void sampleDataAdded(final ChannelMetaData channel, final ISampleList2D samples) {
        for (final ISampleDataListener listener : listeners) {
            listener.sampleDataAdded(channel, samples);
        }
    }
}
