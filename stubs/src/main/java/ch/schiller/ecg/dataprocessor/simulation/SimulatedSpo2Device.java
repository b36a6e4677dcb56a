// Stand-in for the maker's pulse oximeters: a simulated SpO2 device that, once started, delivers its configured
// saturation and pulse rate on a numeric channel at a fixed period.
package ch.schiller.ecg.dataprocessor.simulation;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.ISpo2Device;

import java.util.List;

public final class SimulatedSpo2Device extends SimulatedDevice implements ISpo2Device {

    public static final String CHANNEL_NAME = "SpO2";

    private final int saturation;
    private final int pulseRate;

    public SimulatedSpo2Device(final int saturation, final int pulseRate, final long periodMillis) {
        super(List.of(new DataDeviceProfile(ELeadConfiguration.UNDEFINED, List.of(new ChannelMetaData(CHANNEL_NAME,
            EDataType.NUMERIC, new SignalMetaData2D((int) (1000 / periodMillis),
                List.of(ISignal.named("SpO2"), ISignal.named("Pulse"))))))), periodMillis);
        this.saturation = saturation;
        this.pulseRate = pulseRate;
    }

    @Override
    protected boolean isDelivering() {
        return true;
    }

    @Override
    protected ISampleList2D makeBlock(final ChannelMetaData channel, final long block) {
        return ISampleList2D.of(new int[][] {{saturation, pulseRate}});
    }
}
