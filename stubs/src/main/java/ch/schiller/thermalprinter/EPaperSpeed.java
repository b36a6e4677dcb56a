// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.EPaperSpeed): the paper feed speeds.
package ch.schiller.thermalprinter;

public enum EPaperSpeed {
    _25MM(25),
    _50MM(50);

    private final int millimetersPerSecond;

    EPaperSpeed(final int millimetersPerSecond) {
        this.millimetersPerSecond = millimetersPerSecond;
    }

    public int getMillimetersPerSecond() {
        return millimetersPerSecond;
    }
}
