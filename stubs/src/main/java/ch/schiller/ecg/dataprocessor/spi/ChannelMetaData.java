// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.ChannelMetaData): one channel
// of a device: its name, data type and sample format.
package ch.schiller.ecg.dataprocessor.spi;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

public final class ChannelMetaData {

    private final String name;
    private final EDataType dataType;
    private final SignalMetaData2D sampleDataInfo;

    public ChannelMetaData(final String name, final EDataType dataType, final SignalMetaData2D sampleDataInfo) {
        this.name = name;
        this.dataType = dataType;
        this.sampleDataInfo = sampleDataInfo;
    }

    public String getName() {
        return name;
    }

    public EDataType getDataType() {
        return dataType;
    }

    public SignalMetaData2D getSampleDataInfo() {
        return sampleDataInfo;
    }
}
