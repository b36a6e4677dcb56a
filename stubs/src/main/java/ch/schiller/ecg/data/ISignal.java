// Stand-in for the maker's ECG library (ch.schiller.ecg.data.ISignal): one recorded signal (a lead) of a sample list.
package ch.schiller.ecg.data;

public interface ISignal {

    String getName();

    static ISignal named(final String name) {
        return new Named(name);
    }

    record Named(String name) implements ISignal {

        @Override
        public String getName() {
            return name;
        }
    }
}
