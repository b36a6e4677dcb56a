// Stand-in for the maker's ECG amplifiers: a simulated ECG device with one profile per lead configuration; while it
// streams it delivers a sine wave per lead at its sample rate (see value).
package ch.schiller.ecg.dataprocessor.simulation;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.IEcgDevice;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class SimulatedEcgDevice extends SimulatedDevice implements IEcgDevice {

    public static final String CHANNEL_NAME = "ECG";
    private static final long PERIOD_MILLIS = 20;

    private final int sampleRate;
    private volatile boolean streaming;
    private volatile @Nullable Consumer<String> eventCallback;

    public SimulatedEcgDevice(final int sampleRate, final ELeadConfiguration... leadConfigurations) {
        super(Arrays.stream(leadConfigurations).map(configuration -> profile(sampleRate, configuration))
            .collect(Collectors.toList()), PERIOD_MILLIS);
        this.sampleRate = sampleRate;
    }

    private static DataDeviceProfile profile(final int sampleRate, final ELeadConfiguration configuration) {
        final List<ISignal> leads = configuration.getLeadNames().stream().map(ISignal::named)
            .collect(Collectors.toList());
        return new DataDeviceProfile(configuration,
            List.of(new ChannelMetaData(CHANNEL_NAME, EDataType.WAVEDATA, new SignalMetaData2D(sampleRate, leads))));
    }

    /** The value in microvolts of lead number signal at sample number sample: a 1 Hz sine of (signal + 1) mV. */
    public static int value(final int sampleRate, final int signal, final long sample) {
        return (int) Math.round((signal + 1) * 1000 * Math.sin(2 * Math.PI * sample / sampleRate));
    }

    @Override
    public void startStreaming() {
        streaming = true;
        fireEvent("streaming started");
    }

    @Override
    public void stopStreaming() {
        streaming = false;
        fireEvent("streaming stopped");
    }

    @Override
    public void setEventCallback(@Nullable final Consumer<String> callback) {
        this.eventCallback = callback;
    }

    private void fireEvent(final String event) {
        final Consumer<String> callback = eventCallback;
        if (callback != null) {
            callback.accept(event);
        }
    }

    @Override
    protected boolean isDelivering() {
        return streaming;
    }

    @Override
    protected ISampleList2D makeBlock(final ChannelMetaData channel, final long block) {
        final int samplesPerBlock = (int) (sampleRate * getPeriodMillis() / 1000);
        final int[][] rows = new int[samplesPerBlock][channel.getSampleDataInfo().getSignals().size()];
        for (int sample = 0; sample < samplesPerBlock; sample++) {
            for (int signal = 0; signal < rows[sample].length; signal++) {
                rows[sample][signal] = value(sampleRate, signal, block * samplesPerBlock + sample);
            }
        }
        return ISampleList2D.of(rows);
    }
}
