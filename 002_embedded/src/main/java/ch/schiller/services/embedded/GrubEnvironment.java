/*
 * Stores bootloader variables by running grub-editenv on one environment file: set and unset
 * change a variable, and list is parsed to read one back. Each call starts a new process and waits
 * for it; write failures are logged and reported as false, while read failures are thrown as
 * UncheckedIOException.
 */
package ch.schiller.services.embedded;

import ch.schiller.commons.platform.ProcessUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GrubEnvironment implements IBootloaderEnvironment {
    
    private static final Logger LOG = LoggerFactory.getLogger(GrubEnvironment.class);
    private static final Path GRUB_EDIT_ENV_PATH = Paths.get("/usr/bin/grub-editenv");
    private static final String DEFAULT_GRUB_ENV_FILE = "/boot/grub/grubenv";
    
    private final String environmentFile;
    
    public GrubEnvironment() {
        this(DEFAULT_GRUB_ENV_FILE);
    }
    
    /**
     * The file is only checked here; if it disappears later, the grub-editenv calls fail and are
     * handled like any other failure.
     */
    public GrubEnvironment(String environmentFile) {
        if (Files.notExists(Paths.get(environmentFile))) {
            throw new IllegalArgumentException(String.format("GRUB env file %s does not exist", environmentFile));
        }
        this.environmentFile = environmentFile;
    }
    
    @Override
    public boolean setProperty(String key, String value) {
        try {
            // Key and value are joined into a single key=value argument, so a value with spaces
            // still reaches grub-editenv as one argument.
            ProcessUtils.forkAndWait(GRUB_EDIT_ENV_PATH, environmentFile, "set", String.format("%s=%s", key, value));
            return true;
        } catch (final IOException ex) {
            LOG.error("Cannot write GRUB environment variable {}", key, ex);
            return false;
        }
    }
    
    @Override
    public String getProperty(String key) {
        try {
            final List<String> results = ProcessUtils.forkAndWait(GRUB_EDIT_ENV_PATH, environmentFile, "list");
            for (String line : results) {
                // The "=" suffix stops "foo" from matching "foobar=...". Null is returned when the
                // key is absent; a failed listing throws, so it is not taken for an absent key.
                if (line.startsWith(key + "=")) {
                    // The first matching line wins, and everything after the first '=' is returned
                    // as is, further '=' characters in the value included.
                    return line.substring(key.length() + 1);
                }
            }
        } catch (final IOException ex) {
            throw new UncheckedIOException(String.format("Cannot read GRUB environment variable %s", key), ex);
        }
        return null;
    }
    
    @Override
    public boolean clearProperty(String key) {
        try {
            ProcessUtils.forkAndWait(GRUB_EDIT_ENV_PATH, environmentFile, "unset", key);
            return true;
        } catch (final IOException ex) {
            LOG.error("Cannot clear GRUB environment variable {}", key, ex);
            return false;
        }
    }
}
