// Stand-in for the maker's licensing library (ch.schiller.licensing.simple.exception.LicenseException): a licence
// that cannot be loaded, stored or accepted.
package ch.schiller.licensing.simple.exception;

public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(final String message) {
        super(message);
    }

    public LicenseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
