// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.ETPErrorCodes): the error flags of
// the printer module.
package ch.schiller.thermalprinter;

public enum ETPErrorCodes {
    UnknownError(0x8000);

    private final int errorFlag;

    ETPErrorCodes(final int errorFlag) {
        this.errorFlag = errorFlag;
    }

    public int getErrorFlag() {
        return errorFlag;
    }
}
