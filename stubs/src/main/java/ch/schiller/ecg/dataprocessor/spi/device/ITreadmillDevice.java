// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice): a treadmill.
package ch.schiller.ecg.dataprocessor.spi.device;

public interface ITreadmillDevice extends IDataDevice {
}
