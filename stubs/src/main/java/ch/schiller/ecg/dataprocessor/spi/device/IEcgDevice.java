// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.device.IEcgDevice): an ECG
// amplifier; once started it delivers samples only while it streams.
package ch.schiller.ecg.dataprocessor.spi.device;

import java.util.function.Consumer;

import javax.annotation.Nullable;

public interface IEcgDevice extends IDataDevice {

    void startStreaming();

    void stopStreaming();

    /** Receives the device's events (e.g. streaming started or stopped); null for none. */
    void setEventCallback(@Nullable Consumer<String> callback);
}
