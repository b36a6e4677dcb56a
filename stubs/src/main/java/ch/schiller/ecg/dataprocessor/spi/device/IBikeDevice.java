// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice): an ergometer bike.
package ch.schiller.ecg.dataprocessor.spi.device;

public interface IBikeDevice extends IDataDevice {
}
