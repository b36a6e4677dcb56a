// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.device.INibpDevice): a non-invasive blood pressure monitor.
package ch.schiller.ecg.dataprocessor.spi.device;

public interface INibpDevice extends IDataDevice {
}
