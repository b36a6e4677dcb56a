// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.EDestination): where the
// processed samples go.
package ch.schiller.ecg.dataprocessor.spi;

public enum EDestination {
    STORAGE,
    VISUALISATION,
    PRINT
}
