// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.filter.lowpass.EMyogramConfiguration):
// the settings of the myogram filter.
package ch.schiller.ecg.dataprocessor.filter.lowpass;

public enum EMyogramConfiguration {
    Monitoring
}
