// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.ThermalPrinterException): printing
// failed.
package ch.schiller.thermalprinter;

public class ThermalPrinterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ThermalPrinterException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
