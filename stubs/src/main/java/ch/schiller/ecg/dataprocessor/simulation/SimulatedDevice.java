// Stand-in for the maker's devices: base of the simulated devices, which hand a block of samples of their profile's
// channels to the sink at a fixed period while they deliver.
package ch.schiller.ecg.dataprocessor.simulation;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.device.IDataDevice;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class SimulatedDevice implements IDataDevice {

    private final List<DataDeviceProfile> profiles;
    private final long periodMillis;
    private ScheduledExecutorService executor;
    private long blockCount;

    protected SimulatedDevice(final List<DataDeviceProfile> profiles, final long periodMillis) {
        this.profiles = List.copyOf(profiles);
        this.periodMillis = periodMillis;
    }

    @Override
    public Collection<DataDeviceProfile> getProfiles() {
        return profiles;
    }

    @Override
    public synchronized void start(final DataDeviceProfile profile, final ISampleDataListener sink) {
        stop();
        blockCount = 0;
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleAtFixedRate(() -> {
            if (isDelivering()) {
                for (final ChannelMetaData channel : profile.getChannels()) {
                    sink.sampleDataAdded(channel, makeBlock(channel, blockCount));
                }
                blockCount++;
            }
        }, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    /** Stops delivering; returns when the last block has been handed on. */
    @Override
    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (final InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    protected long getPeriodMillis() {
        return periodMillis;
    }

    protected abstract boolean isDelivering();

    /** The samples of a channel for the block with the given number (0 for the first after start). */
    protected abstract ISampleList2D makeBlock(ChannelMetaData channel, long block);
}
