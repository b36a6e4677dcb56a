// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.EDataType): what a channel
// carries.
package ch.schiller.ecg.dataprocessor.spi;

public enum EDataType {
    /** Sampled curves, e.g. the ECG leads. */
    WAVEDATA,
    /** Measured values, e.g. SpO2 and pulse rate. */
    NUMERIC
}
