// Stand-in for the maker's update library (ch.schiller.update.suo.SuoFileException): an update file that cannot be
// read.
package ch.schiller.update.suo;

import java.io.IOException;

public class SuoFileException extends IOException {

    private static final long serialVersionUID = 1L;

    public SuoFileException(final String message) {
        super(message);
    }

    public SuoFileException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
