// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.ThermalPrinterModuleException): the
// printer module reported an error, with its error flag (see ETPErrorCodes).
package ch.schiller.thermalprinter;

public class ThermalPrinterModuleException extends ThermalPrinterException {

    private static final long serialVersionUID = 1L;

    private final int errorFlag;

    public ThermalPrinterModuleException(final int errorFlag, final String message, final Throwable cause) {
        super(message + " (error flag " + errorFlag + ")", cause);
        this.errorFlag = errorFlag;
    }

    public int getErrorFlag() {
        return errorFlag;
    }
}
