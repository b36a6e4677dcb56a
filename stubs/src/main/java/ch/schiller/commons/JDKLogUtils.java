// Stand-in for the maker's commons library (ch.schiller.commons.JDKLogUtils): java.util.logging helpers.
package ch.schiller.commons;

import java.util.Collections;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class JDKLogUtils {

    private JDKLogUtils() {
    }

    /** Flushes the handlers of every known JDK logger, so their files hold all records. */
    public static void flushJDKLoggers() {
        final LogManager manager = LogManager.getLogManager();
        for (final String name : Collections.list(manager.getLoggerNames())) {
            final Logger logger = manager.getLogger(name);
            if (logger != null) {
                for (final Handler handler : logger.getHandlers()) {
                    handler.flush();
                }
            }
        }
    }
}
