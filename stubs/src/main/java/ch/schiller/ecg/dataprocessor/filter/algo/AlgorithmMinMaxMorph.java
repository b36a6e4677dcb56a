// Stand-in for the maker's ECG filter algorithms (ch.schiller.ecg.dataprocessor.filter.algo.AlgorithmMinMaxMorph):
// the min-max morphological filter; like every signal filter stand-in it passes the signal on unchanged.
package ch.schiller.ecg.dataprocessor.filter.algo;

public final class AlgorithmMinMaxMorph {

    /** Hands the sample through unchanged. */
    public double processOnline(final double sample, final FilterState state) {
        return sample;
    }

    /** The filter history of one signal, over a window of samples. */
    public static final class FilterState {

        /** The window size is not kept, the stand-in filter keeps no history. */
        public FilterState(final int windowSize) {
        }
    }
}
