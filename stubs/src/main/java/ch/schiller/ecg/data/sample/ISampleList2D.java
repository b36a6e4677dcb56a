// Stand-in for the maker's ECG library (ch.schiller.ecg.data.sample.ISampleList2D): a block of samples, one value
// (microvolts or a numeric value) per sample and signal.
package ch.schiller.ecg.data.sample;

public interface ISampleList2D {

    int getSampleCount();

    int getSignalCount();

    int getValue(int sample, int signal);

    /** The samples as rows of one value per signal. */
    static ISampleList2D of(final int[][] rows) {
        return new Rows(rows);
    }

    record Rows(int[][] rows) implements ISampleList2D {

        @Override
        public int getSampleCount() {
            return rows.length;
        }

        @Override
        public int getSignalCount() {
            return rows.length == 0 ? 0 : rows[0].length;
        }

        @Override
        public int getValue(final int sample, final int signal) {
            return rows[sample][signal];
        }
    }
}
