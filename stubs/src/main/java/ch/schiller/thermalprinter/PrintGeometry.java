// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.PrintGeometry): the dot raster of the
// printer: dots per millimetre, dots across the paper and rows (dot lines along the paper) per page.
package ch.schiller.thermalprinter;

public final class PrintGeometry {

    private final int dotsPerMillimeter;
    private final int widthDots;
    private final int pageLengthRows;

    public PrintGeometry(final int dotsPerMillimeter, final int widthDots, final int pageLengthRows) {
        this.dotsPerMillimeter = dotsPerMillimeter;
        this.widthDots = widthDots;
        this.pageLengthRows = pageLengthRows;
    }

    public int getDotsPerMillimeter() {
        return dotsPerMillimeter;
    }

    public int getWidthDots() {
        return widthDots;
    }

    public int getPageLengthRows() {
        return pageLengthRows;
    }
}
