// Stand-in for the maker's ECG library (ch.schiller.ecg.data.sample.meta.SignalMetaData2D): what a sample list holds:
// its sample rate, its signals and the filters applied to it.
package ch.schiller.ecg.data.sample.meta;

import ch.schiller.ecg.data.ISignal;

import java.util.ArrayList;
import java.util.List;

public final class SignalMetaData2D {

    private final int sampleRate;
    private final List<ISignal> signals;
    private final List<String> filters;

    public SignalMetaData2D(final int sampleRate, final List<ISignal> signals) {
        this(sampleRate, signals, List.of());
    }

    private SignalMetaData2D(final int sampleRate, final List<ISignal> signals, final List<String> filters) {
        this.sampleRate = sampleRate;
        this.signals = List.copyOf(signals);
        this.filters = List.copyOf(filters);
    }

    /** Samples per second. */
    public int getSampleRate() {
        return sampleRate;
    }

    public List<ISignal> getSignals() {
        return signals;
    }

    /** The filters applied so far, in the order they ran. */
    public List<String> getFilters() {
        return filters;
    }

    /** The same signals after one more filter. */
    public SignalMetaData2D withFilter(final String filter) {
        final List<String> applied = new ArrayList<>(filters);
        applied.add(filter);
        return new SignalMetaData2D(sampleRate, signals, applied);
    }
}
