/*
 * Holds one process-wide set of attached data devices (ECG plus optional treadmill, bike, NIBP and
 * SpO2), the ECG lead configuration and the display and powerline filter choice, and builds from
 * them a DeviceAcquisitionContext that runs acquisition. StartDevicesTask calls setup to store the
 * devices and derive the ECG profiles, which builds the context, and then starts it;
 * StopDevicesTask stops it, detaches every device and clears the pipe builders. Property listeners
 * keep the context current: a lead configuration change selects a profile, a profile change
 * rebuilds the context (restarting it if it ran), and a filter change installs a new filter
 * factory. The three destination managers outlive every context, so registered listeners stay
 * attached, and the fx* properties mirror state onto the JavaFX thread.
 */
package ch.schiller.services.datamanager;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.DeviceAcquisitionContext;
import ch.schiller.ecg.dataprocessor.ISignalFilterFactory;
import ch.schiller.ecg.dataprocessor.LoggingErrorHandler;
import ch.schiller.ecg.dataprocessor.destination.DispatcherDestinationManager;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.pipe.DynamicDataPipeFactory;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.EDestination;
import ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.IDataDevice;
import ch.schiller.ecg.dataprocessor.spi.device.IEcgDevice;
import ch.schiller.ecg.dataprocessor.spi.device.INibpDevice;
import ch.schiller.ecg.dataprocessor.spi.device.ISpo2Device;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;

import javax.annotation.Nullable;

/**
 * Keeps track of devices in use and their lead configuration. Used to
 * configure and start a test run.
 */
public final class DataDevices {

    /**
     * Written once under the class lock in getInstance; volatile so a thread reading it outside
     * the lock sees a fully constructed object.
     */
    @SuppressWarnings("nullness")
    private static volatile DataDevices instance;

    /**
     * Key under which the ECG display and powerline filter factory is stored in filterFactories
     * and handed to each context; setting it again replaces the earlier factory.
     */
    private static final String SIGNAL_FILTER_ID = "signalFilter";

    /**
     * Double-checked locking: the unlocked read serves every call after the first, and the re-read
     * inside the lock stops two threads that both saw null from building two instances.
     */
    public static DataDevices getInstance() {
        @Nullable
        DataDevices i = instance;
        if (i == null) {
            synchronized(DataDevices.class) {
                i = instance;
                if (i == null) {
                    instance = i = new DataDevices();
                }
            }
        }
        return i;
    }

    private final ObjectProperty<IEcgDevice> ecgDevice = new SimpleObjectProperty<>();
    private final ObjectProperty<ITreadmillDevice> treadmillDevice = new SimpleObjectProperty<>();
    private final ObjectProperty<IBikeDevice> bikeDevice = new SimpleObjectProperty<>();
    private final ObjectProperty<INibpDevice> nibpDevice = new SimpleObjectProperty<>();
    private final ObjectProperty<ISpo2Device> spo2Device = new SimpleObjectProperty<>();

    private final ObservableList<DataDeviceProfile> ecgDeviceProfiles = FXCollections.observableArrayList();
    /**
     * Profiles ordered by the translated name of their lead configuration; this order decides
     * which profile getEcgDeviceProfile returns first and the order of
     * ecgDeviceLeadConfigurations.
     */
    private final SortedList<DataDeviceProfile> sortedEcgDeviceProfiles = new SortedList<>(ecgDeviceProfiles, (o1, o2) -> EnumTranslator.translate(o1.getLeadConfiguration()).compareTo(EnumTranslator.translate(o2.getLeadConfiguration())));
    /**
     * Lead configurations offered for selection; holds UNDEFINED alone when the ECG device has no
     * profiles.
     */
    private final ObservableList<ELeadConfiguration> ecgDeviceLeadConfigurations = FXCollections.observableArrayList(ELeadConfiguration.UNDEFINED);

    /**
     * Profile with which the ECG device is added to the context; each change rebuilds the
     * acquisition context.
     */
    private final ObjectProperty<DataDeviceProfile> activeEcgProfile = new SimpleObjectProperty<>();

    /**
     * Factories by name, kept so that each newly built context receives them; they are also pushed
     * into the current context when set.
     */
    private final Map<String, ISignalFilterFactory> filterFactories = new HashMap<>();

    private final ObjectProperty<EPowerlineFilter> powerlineFilter = new SimpleObjectProperty<>(EPowerlineFilter.OFF);

    private final ObjectProperty<EApplicableFilter> displayFilter = new SimpleObjectProperty<>(EApplicableFilter.OFF);

    private final ObjectProperty<ELeadConfiguration> leadConfig = new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);

    /**
     * Created once and put into every rebuilt context, so listeners added through the add*Listener
     * methods stay registered across rebuilds and device changes.
     */
    private final DispatcherDestinationManager storageDestinationManager;
    private final DispatcherDestinationManager visualisationDestinationManager;
    private final DispatcherDestinationManager printerDestinationManager;

    /**
     * Null until setup finds at least one device, and set back to null when stopDevices stops a
     * running context.
     */
    private @Nullable DeviceAcquisitionContext acquisitionContext;
    private @Nullable DynamicDataPipeFactory dataPipeBuilder;

    /**
     * Lazily created mirrors whose updates reach the JavaFX thread; each stays null until its fx*
     * accessor first runs.
     */
    private ReadOnlyObjectProperty<IEcgDevice> fxEcgDevice = null;
    private ReadOnlyObjectProperty<ITreadmillDevice> fxTreadmillDevice = null;
    private ReadOnlyObjectProperty<IBikeDevice> fxBikeDevice = null;
    private ReadOnlyObjectProperty<INibpDevice> fxNibpDevice = null;
    private ReadOnlyObjectProperty<ISpo2Device> fxSpo2Device = null;
    private ObjectProperty<ELeadConfiguration> fxLeadConfig = null;

    private DataDevices() {
        storageDestinationManager = new DispatcherDestinationManager();
        visualisationDestinationManager = new DispatcherDestinationManager();
        printerDestinationManager = new DispatcherDestinationManager();

        // Filter changes replace the signal filter factory, a lead configuration change picks a
        // profile, and a profile change rebuilds the context.
        powerlineFilter.addListener(o -> updateSignalFilter());
        displayFilter.addListener(o -> updateSignalFilter());
        leadConfig.addListener(o -> updateLeadConfiguration());
        activeEcgProfile.addListener(o -> updateAcquisitionContext());

        // Registers the initial factory with both filters OFF, so the first context built already
        // receives a signal filter factory.
        updateSignalFilter();
    }

    private void updateSignalFilter() {
        // The factory holds fixed settings, so each filter change installs a fresh one carrying
        // both current values.
        setFilterFactory(SIGNAL_FILTER_ID, new ECGSignalFilterFactory(powerlineFilter.get(), displayFilter.get()));
    }


    /**
     * Example: choosing a lead configuration that some profile of the ECG device has makes that
     * profile active; choosing one without a profile sets leadConfig back to the active profile's
     * configuration, which re-enters this method, finds that profile and leaves it active. With no
     * active profile an unmatched choice is kept.
     */
    private void updateLeadConfiguration() {
        final Optional<DataDeviceProfile> deviceProfile = getEcgDeviceProfile(leadConfig.get());
        if (deviceProfile.isPresent()) {
            activeEcgProfile.set(deviceProfile.get());
        } else if (activeEcgProfile.get() != null) {
            //revert to the active profile's lead configuration if the selected one is not contained in the profiles
            leadConfig.set(activeEcgProfile.get().getLeadConfiguration());
        }
    }

    public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
        return powerlineFilter;
    }

    public ObjectProperty<EApplicableFilter> displayFilterProperty() {
        return displayFilter;
    }

    /**
     * Writable mirror for the UI: setting it on the FX thread writes leadConfig and so selects a
     * profile, and a reverted choice is copied back so the UI shows the configuration in use.
     */
    public synchronized ObjectProperty<ELeadConfiguration> fxLeadConfigurationProperty() {
        if (fxLeadConfig == null) {
            fxLeadConfig = toWritableFxThreadProperty(leadConfig);
        }
        return fxLeadConfig;
    }

    public ObservableList<ELeadConfiguration> getEcgDeviceLeadConfigurations() {
        return ecgDeviceLeadConfigurations;
    }

    @SuppressWarnings({"initialization", "type.argument", "argument.type.incompatible"})
    private synchronized void updateAcquisitionContext() {
        // A running context is stopped first and restarted at the end with streaming on, so a
        // profile change during a run keeps acquisition going on the new context.
        boolean deviceWasRunning = acquisitionContext != null && acquisitionContext.isRunning();
        if (deviceWasRunning) {
            stopDevices(); //stop devices before the context is replaced
        }

        // With no device at all no context exists, and startDevices then throws.
        if (collectDevices().isEmpty()) {
            acquisitionContext = null;
            return;
        }

        // dataPipeBuilder has to be set through setDataPipeBuilder before a context is built,
        // since each context is constructed with it.
        acquisitionContext = new DeviceAcquisitionContext(dataPipeBuilder);

        acquisitionContext.setErrorHandler(new LoggingErrorHandler());

        // The ECG device is added only with its active profile; without one it is left out, and
        // the filter below keeps it from being added with a default profile.
        if (activeEcgProfile.get() != null) {
            acquisitionContext.addDevice(ecgDevice.get(), activeEcgProfile.get());
        }

        collectDevices()
            .stream()
            .filter((d) -> !d.equals(ecgDevice.get()))
            .forEach(device -> acquisitionContext.addDevice(device, device.getProfiles().iterator().next()));

        // Replays the stored factories, including the current signal filter, into the new context.
        filterFactories.forEach((key, value) -> acquisitionContext.setSignalFilterFactory(key, value));

        acquisitionContext.putDestinationManager(EDestination.STORAGE, storageDestinationManager);
        acquisitionContext.putDestinationManager(EDestination.VISUALISATION, visualisationDestinationManager);
        acquisitionContext.putDestinationManager(EDestination.PRINT, printerDestinationManager);

        if (deviceWasRunning) {
            startDevices();
        }

    }

    /**
     * Walks the sorted profiles and returns the first whose lead configuration is the same
     * constant; empty when none matches.
     */
    private Optional<DataDeviceProfile> getEcgDeviceProfile(final ELeadConfiguration leadConfig) {
        for (final DataDeviceProfile profile : sortedEcgDeviceProfiles) {
            if (profile.getLeadConfiguration() == leadConfig) {
                return Optional.of(profile);
            }
        }

        return Optional.empty();
    }

    public synchronized void startDevices() {
        startDevices(true);
    }

    /**
     * Starts the context only if it is not already running, and starts ECG streaming only on that
     * fresh start when startStreaming is true; a call while running does nothing. Throws when no
     * context exists, for example before setup found a device or after stopDevices.
     */
    public synchronized void startDevices(boolean startStreaming) {
        final DeviceAcquisitionContext localContext = acquisitionContext;
        if (localContext == null) {
            throw new IllegalStateException("Cannot start, no acquisition context available");
        }

        if (!localContext.isRunning()) {
            localContext.start();

            if (startStreaming) {
                final IEcgDevice localEcgDevice = ecgDevice.get();
                if (localEcgDevice != null) {
                    localEcgDevice.startStreaming();
                }
            }

        }
    }

    /**
     * Streaming stops before the context, so the ECG device stops delivering first. A stopped
     * context is dropped and a later start needs a rebuild through setup or a profile change; a
     * context that was not running is kept.
     */
    public synchronized void stopDevices() {
        final DeviceAcquisitionContext localContext = acquisitionContext;
        if (localContext == null) {
            throw new IllegalStateException("Cannot stop, no acquisition context available");
        }

        if (localContext.isRunning()) {
            final IEcgDevice localEcgDevice = ecgDevice.get();
            if (localEcgDevice != null) {
                localEcgDevice.stopStreaming();
            }

            localContext.stop();
            acquisitionContext = null;
        }
    }

    public synchronized boolean isRunning() {
        final DeviceAcquisitionContext localContext = acquisitionContext;
        return localContext != null && localContext.isRunning();
    }

    /**
     * Stores the factory for later contexts and applies it to an existing one at once, so a filter
     * change takes effect during a run.
     */
    @SuppressWarnings({"initialization", "type.argument", "argument.type.incompatible"})
    private synchronized void setFilterFactory(String factoryName, ISignalFilterFactory factory) {
        this.filterFactories.put(factoryName, factory);
        if (this.acquisitionContext != null) {
            this.acquisitionContext.setSignalFilterFactory(factoryName, factory);
        }
    }

    /**
     * Must be called before setup builds a context, because each new context is constructed with
     * this builder.
     */
    public synchronized void setDataPipeBuilder(DynamicDataPipeFactory dataPipeBuilder) {
        this.dataPipeBuilder = dataPipeBuilder;
    }

    public synchronized DynamicDataPipeFactory getDataPipeBuilder() {
        return dataPipeBuilder;
    }

    /**
     * Stops a context first so that none keeps acquiring from devices being replaced.
     */
    @SuppressWarnings({"initialization", "type.argument", "argument.type.incompatible"})
    private synchronized void setup(
        ELeadConfiguration leadConfig,
        IEcgDevice ecgDevice,
        @Nullable ITreadmillDevice treadmillDevice,
        @Nullable IBikeDevice bikeDevice,
        @Nullable INibpDevice nibpDevice,
        @Nullable ISpo2Device spo2Device) {

        if (acquisitionContext != null) {
            stopDevices();
        }

        // Setting leadConfig fires updateLeadConfiguration against the profiles still listed for
        // the previous ECG device; the active profile is chosen again below once the new profiles
        // are in place.
        this.leadConfig.set(leadConfig);
        this.ecgDevice.set(ecgDevice);
        this.treadmillDevice.set(treadmillDevice);
        this.bikeDevice.set(bikeDevice);
        this.nibpDevice.set(nibpDevice);
        this.spo2Device.set(spo2Device);

        // A null ECG device, as StopDevicesTask passes, empties the profile list.
        ecgDeviceProfiles.setAll(ecgDevice == null ? Collections.emptySet() : ecgDevice.getProfiles());

        // Null when no profile matches, which leaves the ECG device out of the context; a
        // different profile rebuilds the context through its listener.
        activeEcgProfile.set(getEcgDeviceProfile(leadConfig).orElseGet(() -> null));
        final List<ELeadConfiguration> configs = new ArrayList<>();
        for (DataDeviceProfile deviceProfile : sortedEcgDeviceProfiles) {
            configs.add(deviceProfile.getLeadConfiguration());
        }
        // Keeps the selection list from being empty; UNDEFINED is listed when there are no
        // profiles.
        if (configs.isEmpty()){
            configs.add(ELeadConfiguration.UNDEFINED);
        }
        ecgDeviceLeadConfigurations.setAll(configs);

        if (collectDevices().isEmpty()) {
            //all additional operations require at least one device....
            return;
        }

        // Builds the context even when the active profile stayed the same and so fired no
        // listener.
        updateAcquisitionContext();
    }

    @SuppressWarnings("nullness")
    public synchronized IEcgDevice getEcgDevice() {
        return ecgDevice.get();
    }

    /**
     * Created under the lock; the mirror takes the current value and then follows ecgDevice on the
     * FX thread.
     */
    public synchronized ReadOnlyObjectProperty<IEcgDevice> fxEcgDeviceProperty() {
        if (fxEcgDevice == null) {
            fxEcgDevice = toFxThreadProperty(ecgDevice);
        }

        return fxEcgDevice;
    }

    public synchronized @Nullable ITreadmillDevice getTreadmillDevice() {
        return treadmillDevice.get();
    }

    public ReadOnlyObjectProperty<ITreadmillDevice> fxTreadmillDeviceProperty() {
        if (fxTreadmillDevice == null) {
            fxTreadmillDevice = toFxThreadProperty(treadmillDevice);
        }

        return fxTreadmillDevice;
    }

    public synchronized @Nullable IBikeDevice getBikeDevice() {
        return bikeDevice.get();
    }

    public ReadOnlyObjectProperty<IBikeDevice> fxBikeDeviceProperty() {
        if (fxBikeDevice == null) {
            fxBikeDevice = toFxThreadProperty(bikeDevice);
        }

        return fxBikeDevice;
    }

    public synchronized @Nullable INibpDevice getNibpDevice() {
        return nibpDevice.get();
    }

    public ReadOnlyObjectProperty<INibpDevice> fxNibpDeviceProperty() {
        if (fxNibpDevice == null) {
            fxNibpDevice = toFxThreadProperty(nibpDevice);
        }

        return fxNibpDevice;
    }

    public synchronized @Nullable ISpo2Device getSpo2Device() {
        return spo2Device.get();
    }

    public ReadOnlyObjectProperty<ISpo2Device> fxSpo2DeviceProperty() {
        if (fxSpo2Device == null) {
            fxSpo2Device = toFxThreadProperty(spo2Device);
        }

        return fxSpo2Device;
    }

    public void addVisualisationListener(ISampleDataListener listener) {
        visualisationDestinationManager.addSampleDataListener(listener);
    }

    public void removeVisualisationListener(ISampleDataListener listener) {
        visualisationDestinationManager.removeSampleDataListener(listener);
    }

    public void addPrintListener(ISampleDataListener listener) {
        printerDestinationManager.addSampleDataListener(listener);
    }

    public void removePrintListener(ISampleDataListener listener) {
        printerDestinationManager.removeSampleDataListener(listener);
    }

    public void addStorageListener(ISampleDataListener listener) {
        storageDestinationManager.addSampleDataListener(listener);
    }

    public void removeStorageListener(ISampleDataListener listener) {
        storageDestinationManager.removeSampleDataListener(listener);
    }

    /**
     * Returns the first channel with the given data type registered on that destination's manager.
     */
    public ChannelMetaData getChannelMetaData(EDestination destination, EDataType dataType) {
        switch (destination) {
            case STORAGE:
                return getChannelMetaData(storageDestinationManager, dataType);
            case VISUALISATION:
                return getChannelMetaData(visualisationDestinationManager, dataType);
            case PRINT:
                return getChannelMetaData(printerDestinationManager, dataType);
            default:
                return null;
        }
    }

    private void clearDataPipeBuilder() {
        @SuppressWarnings("nullness")
        DynamicDataPipeFactory builder = dataPipeBuilder;
        builder.clearBuilders();
    }

    private @Nullable ChannelMetaData getChannelMetaData(DispatcherDestinationManager destination, EDataType dataType) {
        // Optional.get throws NoSuchElementException when no registered channel has that data
        // type.
        return destination.getRegisteredChannels().stream().filter(meta -> meta.getDataType() == dataType).findFirst().get();
    }

    /**
     * Starts with the current value and queues each later change with Platform.runLater carrying
     * the new value, including changes made on the FX thread itself.
     */
    private static <T> ReadOnlyObjectProperty<T> toFxThreadProperty(ObservableValue<T> nonFxThreadProperty) {
        ObjectProperty<T> fxProperty = new SimpleObjectProperty<>(nonFxThreadProperty.getValue());

        nonFxThreadProperty.addListener(
            (observable, oldValue, newValue) -> {
                Platform.runLater(() -> fxProperty.setValue(newValue));
            });
        return fxProperty;
    }

    /**
     * Backing changes reach the FX property directly on the FX thread and queued otherwise, while
     * FX-side writes go to the backing property.
     */
    private static <T> ObjectProperty<T> toWritableFxThreadProperty(ObjectProperty<T> nonFxThreadProperty) {
        ObjectProperty<T> fxProperty = new SimpleObjectProperty<>(nonFxThreadProperty.getValue());

        nonFxThreadProperty.addListener((observable, oldValue, newValue) -> {
            if (Platform.isFxApplicationThread()) {
                fxProperty.setValue(newValue);
            } else {
                // The value current when the FX thread runs, so a newer change is not reverted by an
                // older one still queued.
                Platform.runLater(() -> fxProperty.setValue(nonFxThreadProperty.getValue()));
            }
        });

        //propagate also the changes to the backing property back
        fxProperty.addListener((observable, oldValue, newValue) -> {
            nonFxThreadProperty.setValue(newValue);
            // a listener of the backing property may have set it again (an undone lead configuration); its change
            // event is not fired while the first one is delivered, so the value is taken over here
            fxProperty.setValue(nonFxThreadProperty.getValue());
        });
        return fxProperty;
    }

    /**
     * A HashSet, so one device object set in two roles is counted once; empty when no device is
     * set.
     */
    private Set<IDataDevice> collectDevices() {
        Set<IDataDevice> devices = new HashSet<>();

        if (ecgDevice.get() != null) {
            devices.add(ecgDevice.get());
        }
        if (treadmillDevice.get() != null) {
            devices.add(treadmillDevice.get());
        }
        if (bikeDevice.get() != null) {
            devices.add(bikeDevice.get());
        }
        if (nibpDevice.get() != null) {
            devices.add(nibpDevice.get());
        }
        if (spo2Device.get() != null) {
            devices.add(spo2Device.get());
        }

        return devices;
    }

    /**
     * Task to prepare, construct and start all configured devices
     */
    public final static class StartDevicesTask extends Task<Void> {

        /**
         * Devices and settings captured at construction and handed to setup when the task runs.
         */
        private final boolean startStreaming;
        private final @Nullable IEcgDevice ecgDevice;
        private final ELeadConfiguration leadConfig;
        private final @Nullable ITreadmillDevice treadmillDevice;
        private final @Nullable IBikeDevice bikeDevice;
        private final @Nullable INibpDevice nibpDevice;
        private final @Nullable ISpo2Device spo2Device;

        /**
         * ECG-only run; every other device stays null.
         */
        public StartDevicesTask(final boolean startStreaming, final IEcgDevice ecgDevice, final ELeadConfiguration leadConfig) {
            this(startStreaming, ecgDevice, leadConfig, null, null, null, null);
        }

        /**
         * Treadmill run; the bike stays null.
         */
        public StartDevicesTask(
            final boolean startStreaming,
            final IEcgDevice ecgDevice,
            final ELeadConfiguration leadConfig,
            final ITreadmillDevice treadmillDevice,
            final INibpDevice nibpDevice,
            final @Nullable ISpo2Device spo2Device) {
            this(startStreaming, ecgDevice, leadConfig, treadmillDevice, null, nibpDevice, spo2Device);
        }

        /**
         * Bike run; the treadmill stays null.
         */
        public StartDevicesTask(
            final boolean startStreaming,
            final IEcgDevice ecgDevice,
            final ELeadConfiguration leadConfig,
            final IBikeDevice bikeDevice,
            final @Nullable INibpDevice nibpDevice,
            final @Nullable ISpo2Device spo2Device) {
            this(startStreaming, ecgDevice, leadConfig, null, bikeDevice, nibpDevice, spo2Device);
        }

        private StartDevicesTask(
            final boolean startStreaming,
            final IEcgDevice ecgDevice,
            final ELeadConfiguration leadConfig,
            final @Nullable ITreadmillDevice treadmillDevice,
            final @Nullable IBikeDevice bikeDevice,
            final @Nullable INibpDevice nibpDevice,
            final @Nullable ISpo2Device spo2Device) {
            this.startStreaming = startStreaming;
            this.leadConfig = leadConfig;
            this.nibpDevice = nibpDevice;
            this.ecgDevice = ecgDevice;
            this.treadmillDevice = treadmillDevice;
            this.bikeDevice = bikeDevice;
            this.spo2Device = spo2Device;
        }

        @Override
        protected Void call() {
            return execute();
        }

        @SuppressWarnings({"nullness", "argument.type.incompatible"})
        public Void execute() {
            // Requires the cleared state left by StopDevicesTask, so a new run never replaces
            // devices still attached.
            if (DataDevices.getInstance().getEcgDevice() != null) {
                throw new IllegalStateException("Ecg device must have been stopped and therefore null");
            }
            if (DataDevices.getInstance().getTreadmillDevice() != null) {
                throw new IllegalStateException("Treadmill device must have been stopped and therefore null");
            }
            if (DataDevices.getInstance().getBikeDevice() != null) {
                throw new IllegalStateException("Bike device must have been stopped and therefore null");
            }
            if (DataDevices.getInstance().getNibpDevice() != null) {
                throw new IllegalStateException("NIBP device must have been stopped and therefore null");
            }
            if (DataDevices.getInstance().getSpo2Device() != null) {
                throw new IllegalStateException("SpO2 device must have been stopped and therefore null");
            }


            DataDevices.getInstance().setup(leadConfig, ecgDevice, treadmillDevice, bikeDevice, nibpDevice, spo2Device);

            // Throws IllegalStateException if setup found no device and therefore built no
            // context.
            DataDevices.getInstance().startDevices(startStreaming);
            return null;
        }
    }

    /**
     * Task to shutdown a lead measurement and reset all state
     */
    public final static class StopDevicesTask extends Task<Void> {
        @Override
        protected Void call() {
            return execute();
        }

        @SuppressWarnings("nullness")
        public Void execute() {

            // Throws IllegalStateException when no context exists, so this task expects devices to
            // be configured.
            DataDevices.getInstance().stopDevices();

            // cleanup the client so we do not listen to any remaining events
            if (DataDevices.getInstance().getEcgDevice() != null) {
                // Removes the event callback before the device reference is dropped, so no later
                // event reaches the old handlers.
                DataDevices.getInstance().getEcgDevice().setEventCallback(null);
            }

            //all devices have been detached
            DataDevices.getInstance().setup(null, null, null, null, null, null);

            // Clears the builders of the shared pipe factory with which later contexts are built.
            DataDevices.getInstance().clearDataPipeBuilder();

            return null;
        }
    }

}
