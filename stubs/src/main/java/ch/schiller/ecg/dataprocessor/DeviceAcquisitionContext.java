// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.DeviceAcquisitionContext): one
// acquisition: starts its devices in their profiles and runs their samples through a pipe per channel to the
// destinations.
package ch.schiller.ecg.dataprocessor;

import ch.schiller.ecg.dataprocessor.destination.DispatcherDestinationManager;
import ch.schiller.ecg.dataprocessor.pipe.DataPipe;
import ch.schiller.ecg.dataprocessor.pipe.DynamicDataPipeFactory;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.EDestination;
import ch.schiller.ecg.dataprocessor.spi.device.IDataDevice;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public final class DeviceAcquisitionContext {

    private final DynamicDataPipeFactory pipeFactory;
    private final Map<IDataDevice, DataDeviceProfile> devices = new LinkedHashMap<>();
    private final Map<String, ISignalFilterFactory> filterFactories = new LinkedHashMap<>();
    private final Map<EDestination, DispatcherDestinationManager> destinations = new EnumMap<>(EDestination.class);
    private final List<DataPipe> pipes = new ArrayList<>();
    private LoggingErrorHandler errorHandler = new LoggingErrorHandler();
    private boolean running;

    /** Without a pipe factory the context uses one of its own. */
    public DeviceAcquisitionContext(@Nullable final DynamicDataPipeFactory pipeFactory) {
        this.pipeFactory = pipeFactory == null ? new DynamicDataPipeFactory() : pipeFactory;
    }

    public synchronized void setErrorHandler(final LoggingErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public synchronized void addDevice(final IDataDevice device, final DataDeviceProfile profile) {
        devices.put(device, profile);
    }

    /** Stores the factory under its name; a running acquisition makes its filters anew at once. */
    public synchronized void setSignalFilterFactory(final String name, final ISignalFilterFactory factory) {
        filterFactories.put(name, factory);
        pipes.forEach(pipe -> pipe.setFilterFactories(filterFactories.values()));
    }

    public synchronized void putDestinationManager(final EDestination destination,
                                                   final DispatcherDestinationManager manager) {
        destinations.put(destination, manager);
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        devices.forEach((device, profile) -> {
            final Map<ChannelMetaData, DataPipe> channelPipes = new HashMap<>();
            for (final ChannelMetaData channel : profile.getChannels()) {
                final DataPipe pipe = pipeFactory.createPipe(channel, destinations.values(), errorHandler);
                pipe.setFilterFactories(filterFactories.values());
                channelPipes.put(channel, pipe);
                pipes.add(pipe);
            }
            device.start(profile, (channel, samples) -> channelPipes.get(channel).push(samples));
        });
        running = true;
    }

    public synchronized void stop() {
        devices.keySet().forEach(IDataDevice::stop);
        pipes.forEach(DataPipe::close);
        pipes.clear();
        running = false;
    }
}
