// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.streaming.PrintStreamingDestination):
// hands the samples of the print destination to the streamer of the running printout.
package ch.schiller.thermalprinter.streaming;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.thermalprinter.bitmap.EcgBitmapStreamer;

public final class PrintStreamingDestination {

    private final EcgBitmapStreamer streamer;

    public PrintStreamingDestination(final EcgBitmapStreamer streamer) {
        this.streamer = streamer;
    }

    public void storeData(final ChannelMetaData channel, final ISampleList2D samples) {
        if (channel.getDataType() == EDataType.WAVEDATA) {
            streamer.addWaveData(samples);
        } else {
            streamer.addNumericData(channel, samples);
        }
    }
}
