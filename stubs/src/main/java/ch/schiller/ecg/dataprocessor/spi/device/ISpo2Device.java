// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.device.ISpo2Device): a pulse oximeter.
package ch.schiller.ecg.dataprocessor.spi.device;

public interface ISpo2Device extends IDataDevice {
}
