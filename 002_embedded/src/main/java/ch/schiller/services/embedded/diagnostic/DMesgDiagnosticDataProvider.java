/*
 * Runs the dmesg binary and writes its output lines, joined by newlines, to a file named dmesg in
 * the target directory. It returns the single written path.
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
 * DataProvider to resolve Kernel log output by dmesg
 */
public final class DMesgDiagnosticDataProvider implements IDiagnosticDataProvider {

    private static final String DMESG_FILENAME = "dmesg";
    private static final String DMESG_COMMAND = "/bin/dmesg";

    @Override
    public Set<Path> exportData(Path targetDirectory) throws IOException {
        Path targetFile = targetDirectory.resolve(DMESG_FILENAME);
        List<String> result = ProcessUtils.forkAndWait(Paths.get(DMESG_COMMAND));
        // Uses the platform default charset and adds no trailing newline. Files.write replaces an
        // existing file of the same name.
        Files.write(targetFile, String.join("\n", result).getBytes(Charset.defaultCharset()));
        return Collections.singleton(targetFile);
    }
}
