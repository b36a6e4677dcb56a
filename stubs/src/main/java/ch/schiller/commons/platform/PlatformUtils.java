// Stand-in for the maker's commons library (ch.schiller.commons.platform.PlatformUtils): operating system helpers.
package ch.schiller.commons.platform;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlatformUtils {

    public static final boolean IS_OS_LINUX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
            .startsWith("linux");

    private static final Logger LOG = LoggerFactory.getLogger(PlatformUtils.class);

    private PlatformUtils() {
    }

    /** Writes the file system buffers to disk ("sync" on Linux, nothing elsewhere). */
    public static void flushDiskCache() {
        if (!IS_OS_LINUX) {
            return;
        }
        try {
            new ProcessBuilder("sync").inheritIO().start().waitFor();
        } catch (final IOException ex) {
            LOG.warn("Could not flush the disk cache", ex);
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
