/*
 * Runs grub-editenv with "list" on a configured environment file and writes the output lines,
 * joined by newlines, to grub-env in the target directory. It returns the single written path.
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
import java.util.Objects;
import java.util.Set;

/**
 * DataProvider to resolve GRUB evironment variables by grub-editenv.
 */
public final class GrubEnvironmentDataProvider implements IDiagnosticDataProvider {

    private static final String ENVIRONMENT_FILENAME = "grub-env";
    private static final Path GRUB_EDIT_ENV_PATH = Paths.get("/usr/bin/grub-editenv");

    private final String grubEnvironmentFile;

    public GrubEnvironmentDataProvider(String grubEnvironmentFile) {
        // Rejects null at construction, so a missing path fails early instead of when an export
        // runs.
        this.grubEnvironmentFile = Objects.requireNonNull(grubEnvironmentFile);
    }

    @Override
    public Set<Path> exportData(Path targetDirectory) throws IOException {
        Path targetFile = targetDirectory.resolve(ENVIRONMENT_FILENAME);
        // The environment file comes before the "list" subcommand in the argument order.
        List<String> result = ProcessUtils.forkAndWait(GRUB_EDIT_ENV_PATH, grubEnvironmentFile, "list");
        Files.write(targetFile, String.join("\n", result).getBytes(Charset.defaultCharset()));
        return Collections.singleton(targetFile);
    }

}
