/*
 * Exercises the shared devices singleton: it starts and stops simulated acquisition devices,
 * routes their samples through a data pipe to listeners and applies the filter settings. Each test
 * sets a pipe factory and registers a listener that records every channel and sample block into a
 * list, then runs StartDevicesTask. awaitBlock polls that list for a block of a given data type
 * and filter list. Because the instance is shared by all tests, the after-each step removes the
 * listener, stops any run still going and sets both filter properties back to OFF.
 */
package ch.schiller.services.datamanager;

import static ch.schiller.services.FxToolkit.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.pipe.DynamicDataPipeFactory;
import ch.schiller.ecg.dataprocessor.simulation.SimulatedEcgDevice;
import ch.schiller.ecg.dataprocessor.simulation.SimulatedSpo2Device;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.EDestination;
import ch.schiller.ecg.dataprocessor.spi.device.INibpDevice;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.services.FxToolkit;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.ObjectProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataDevicesTest {

    /**
     * getInstance returns the same object for every test, so any state one test leaves behind
     * carries over unless stopRun resets it.
     */
    private final DataDevices devices = DataDevices.getInstance();
    /**
     * A copy-on-write list lets the pipe add blocks from its own threads while the test thread
     * streams over a snapshot, without ConcurrentModificationException.
     */
    private final List<Map.Entry<ChannelMetaData, ISampleList2D>> received = new CopyOnWriteArrayList<>();
    /**
     * Records every block of every channel; matches later picks out the ones a check needs.
     */
    private final ISampleDataListener listener = (channel, samples) -> received.add(Map.entry(channel, samples));

    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    @AfterEach
    void stopRun() {
        devices.removeVisualisationListener(listener);
        // Only a run that is still going is stopped, because several tests stop their run
        // themselves.
        if (devices.isRunning()) {
            new DataDevices.StopDevicesTask().execute();
        }
        devices.powerlineFilterProperty().set(EPowerlineFilter.OFF);
        devices.displayFilterProperty().set(EApplicableFilter.OFF);
    }

    /** J1: a test run delivers the samples of the simulated devices through the pipe; filter changes apply. */
    @Test
    void testRunDeliversSamplesThroughTheFilterOfTheSettings() throws Exception {
        // The pipe builder has to be set before the start task runs.
        devices.setDataPipeBuilder(new DynamicDataPipeFactory());
        devices.addVisualisationListener(listener);
        // The casts on null pick the constructor overload that takes treadmill and NIBP devices
        // followed by the SpO2 device.
        new DataDevices.StartDevicesTask(true, new SimulatedEcgDevice(500, ELeadConfiguration.LEADS_3,
            ELeadConfiguration.LEADS_12), ELeadConfiguration.LEADS_12, (ITreadmillDevice) null, (INibpDevice) null,
            new SimulatedSpo2Device(97, 72, 20)).execute();

        // The first waveform block with an empty filter list is one delivered before any filter
        // setting changed.
        final Map.Entry<ChannelMetaData, ISampleList2D> ecg = awaitBlock(EDataType.WAVEDATA, List.of());
        assertEquals(ELeadConfiguration.LEADS_12.getLeadNames(), names(ecg.getKey().getSampleDataInfo()));
        // With no filter set, the pipe delivers the simulated ECG value unchanged.
        assertEquals(SimulatedEcgDevice.value(500, 1, 5), ecg.getValue().getValue(5, 1));
        // The first value of the first numeric block equals the first argument given to the SpO2
        // device, 97.
        assertEquals(97, awaitBlock(EDataType.NUMERIC, List.of()).getValue().getValue(0, 0));

        devices.powerlineFilterProperty().set(EPowerlineFilter.HZ_50);
        devices.displayFilterProperty().set(EApplicableFilter.LP_150HZ);
        // After the two settings change, a running pipe delivers blocks that name the powerline
        // filter first and then the lowpass filter.
        awaitBlock(EDataType.WAVEDATA, List.of("powerline HZ_50", "lowpass 150 Hz"));

        new DataDevices.StopDevicesTask().execute();
        assertFalse(devices.isRunning());
        // Once the run is stopped, no channel metadata remains for visualised waveforms, so the
        // lookup throws.
        assertThrows(NoSuchElementException.class,
            () -> devices.getChannelMetaData(EDestination.VISUALISATION, EDataType.WAVEDATA));
    }

    /**
     * The lead configurations offered follow the ECG device; choosing another restarts the run with
     * it, one it does not offer is undone.
     */
    @Test
    void testLeadConfigurationFollowsTheProfilesOfTheEcgDevice() throws Exception {
        devices.setDataPipeBuilder(new DynamicDataPipeFactory());
        devices.addVisualisationListener(listener);
        new DataDevices.StartDevicesTask(true, new SimulatedEcgDevice(500, ELeadConfiguration.LEADS_3,
            ELeadConfiguration.LEADS_12), ELeadConfiguration.LEADS_12).execute();
        assertEquals(List.of(ELeadConfiguration.LEADS_12, ELeadConfiguration.LEADS_3),
            devices.getEcgDeviceLeadConfigurations());

        final ObjectProperty<ELeadConfiguration> leadConfiguration = devices.fxLeadConfigurationProperty();
        // Set on the FX thread; per the test's description this restarts the run with three leads,
        // so it must still be running afterwards.
        FxToolkit.run(() -> leadConfiguration.set(ELeadConfiguration.LEADS_3));
        assertTrue(devices.isRunning());
        // Clearing drops the earlier 12-lead blocks; otherwise awaitBlock would return the first
        // of those instead of a 3-lead block.
        received.clear();
        assertEquals(ELeadConfiguration.LEADS_3.getLeadNames(),
            names(awaitBlock(EDataType.WAVEDATA, List.of()).getKey().getSampleDataInfo()));
        // UNDEFINED is not offered by the device, and reading back in the same FX call shows the
        // property is already back at LEADS_3.
        assertEquals(ELeadConfiguration.LEADS_3, FxToolkit.call(() -> {
            leadConfiguration.set(ELeadConfiguration.UNDEFINED);
            return leadConfiguration.get();
        }));

        // A second start while a run is going throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new DataDevices.StartDevicesTask(true,
            new SimulatedEcgDevice(500, ELeadConfiguration.LEADS_3), ELeadConfiguration.LEADS_3).execute());
        new DataDevices.StopDevicesTask().execute();
        // With no run going, startDevices called on its own throws as well.
        assertThrows(IllegalStateException.class, devices::startDevices);
    }

    /** The display filter and powerline setting choose the filters of a channel, powerline first. */
    @Test
    void testFilterFactoryChainsTheFiltersOfTheSettings() {
        // A single-signal channel at 500 is enough, since only the filter names of the output
        // metadata are compared.
        final ChannelMetaData channel = new ChannelMetaData("ECG", EDataType.WAVEDATA,
            new SignalMetaData2D(500, List.of(ISignal.named("I"))));
        // Each pair of settings maps to an ordered list of filter names; for example, HZ_60 with
        // LP_25HZ gives the powerline filter and then the AECS myogram filter, and OFF with OFF
        // gives none.
        assertEquals(List.of(), filters(EPowerlineFilter.OFF, EApplicableFilter.OFF, channel));
        assertEquals(List.of("powerline HZ_60", "AECS myogram"),
            filters(EPowerlineFilter.HZ_60, EApplicableFilter.LP_25HZ, channel));
        assertEquals(List.of("myogram Monitoring"), filters(EPowerlineFilter.OFF, EApplicableFilter.LP_40HZ, channel));
        assertEquals(List.of("RNSF2"), filters(EPowerlineFilter.OFF, EApplicableFilter.RNSF, channel));
        assertEquals(List.of("powerline HZ_50", "ANC HZ_50"),
            filters(EPowerlineFilter.HZ_50, EApplicableFilter.ANC, channel));
    }

    private static List<String> filters(final EPowerlineFilter powerline, final EApplicableFilter display,
                                        final ChannelMetaData channel) {
        // Builds a factory for the given settings and reads the filter names from the output
        // metadata of the filter it creates for the channel.
        return new ECGSignalFilterFactory(powerline, display).createFilter(channel).getOutputMetaData().getFilters();
    }

    private static List<String> names(final SignalMetaData2D metaData) {
        return metaData.getSignals().stream().map(ISignal::getName).toList();
    }

    /**
     * Waits until a matching block has arrived, then returns the earliest matching one in arrival
     * order, not the latest.
     */
    private Map.Entry<ChannelMetaData, ISampleList2D> awaitBlock(final EDataType type, final List<String> filters)
        throws Exception {
        await(() -> received.stream().anyMatch(block -> matches(block, type, filters)));
        return received.stream().filter(block -> matches(block, type, filters)).findFirst().orElseThrow();
    }

    private static boolean matches(final Map.Entry<ChannelMetaData, ISampleList2D> block, final EDataType type,
                                   final List<String> filters) {
        // Filter lists are compared with equals, so order matters and an empty list matches only
        // unfiltered blocks.
        return block.getKey().getDataType() == type && block.getKey().getSampleDataInfo().getFilters().equals(filters);
    }
}
