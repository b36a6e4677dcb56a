/*
 * Runs fw_printenv with no arguments and writes all of its output lines, joined by newlines, to
 * u-boot-env in the target directory. It returns the single written path.
 */
package ch.schiller.services.embedded.diagnostic;

import ch.schiller.commons.platform.ProcessUtils;
import ch.schiller.services.info.IDiagnosticDataProvider;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * DataProvider to resolve u-boot environment variables by fw_printenv.
 */
public final class UBootEnvironmentDataProvider implements IDiagnosticDataProvider {

    private static final String ENVIRONMENT_FILENAME = "u-boot-env";
    private static final String PRINTENV_COMMAND = "/sbin/fw_printenv";

    @Override
    public Set<Path> exportData(Path targetDirectory) throws IOException {
        Path targetFile = targetDirectory.resolve(ENVIRONMENT_FILENAME);
        // Passing no variable name makes fw_printenv print every variable, one per line.
        List<String> result = ProcessUtils.forkAndWait(Paths.get(PRINTENV_COMMAND));
        Files.write(targetFile, String.join("\n", result).getBytes(Charset.defaultCharset()));
        return Collections.singleton(targetFile);
    }

}
