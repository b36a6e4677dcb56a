// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.ELineWidth): the thickness of the
// printed curves.
package ch.schiller.thermalprinter;

public enum ELineWidth {
    THIN(0.25);

    private final double millimeters;

    ELineWidth(final double millimeters) {
        this.millimeters = millimeters;
    }

    /** Rows a curve point is repeated along the paper: at higher speeds the rows lie further apart in time. */
    public int getLineWidth(final PrintGeometry geometry, final EPaperSpeed speed) {
        return Math.max(1, (int) Math.round(millimeters * geometry.getDotsPerMillimeter()
            * EPaperSpeed._25MM.getMillimetersPerSecond() / speed.getMillimetersPerSecond()));
    }

    /** Dots a curve point covers across the paper. */
    public int getLineHeight(final PrintGeometry geometry) {
        return Math.max(1, (int) Math.round(millimeters * geometry.getDotsPerMillimeter()));
    }
}
