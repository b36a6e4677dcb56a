package ch.schiller.services.embedded;

import ch.schiller.commons.platform.ProcessUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UBootEnvironment implements IBootloaderEnvironment {

    private static final Logger LOG = LoggerFactory.getLogger(UBootEnvironment.class);

    private static final String CMD_SETENV = "/sbin/fw_setenv";
    private static final String CMD_PRINTENV = "/sbin/fw_printenv";

    private static final String PARAM_VALUE_ONLY = "-n";

    @Override
    public boolean setProperty(String key, String value) {
        try {
            // Only an IOException is caught; the result reports success only in the sense that
            // fw_setenv finished without one.
            ProcessUtils.forkAndWait(Paths.get(CMD_SETENV), key, value);
            return true;
        } catch (IOException ex) {
            LOG.error("Error while setting u-boot variable", ex);
            return false;
        }
    }

    @Override
    public boolean clearProperty(String key) {
        try {
            // Calling fw_setenv with a key and no value removes the variable from the environment.
            ProcessUtils.forkAndWait(Paths.get(CMD_SETENV), key);
            return true;
        } catch (IOException ex) {
            LOG.error("Error while clearing u-boot variable {}", key, ex);
            return false;
        }
    }

    @Override
    public String getProperty(String key) {
        try {
            // With -n only the value is printed, so the first output line is the value itself
            // without a "key=" prefix. A variable is never empty, so an empty line means undefined.
            List<String> result = ProcessUtils.forkAndWait(Paths.get(CMD_PRINTENV), PARAM_VALUE_ONLY, key);
            if (result.isEmpty() || result.get(0).isEmpty()) {
                return null;
            } else {
                return result.get(0);
            }
        } catch (IOException ex) {
            // fw_printenv fails for unknown variables; a message ending in "not defined" is logged
            // at info level as a normal absence and returns null, while other failures throw, so
            // they are not taken for an absent variable. A null message would throw here.
            if (ex.getMessage().endsWith("not defined")) {
                LOG.info("u-boot variable {} not defined", key);
                return null;
            } else {
                throw new UncheckedIOException(String.format("Cannot read u-boot variable %s", key), ex);
            }
        }
    }

}
