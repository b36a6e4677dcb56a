/*
 * Copies log files from one configured directory into the target directory, keeping each file
 * name. It returns the set of source paths that were copied.
 */
package ch.schiller.services.embedded.diagnostic;

import ch.schiller.services.info.IDiagnosticDataProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogFileDiagnosticDataProvider implements IDiagnosticDataProvider {

    private static final Logger LOG = LoggerFactory.getLogger(LogFileDiagnosticDataProvider.class);
    private final String logFilePath;

    /**
     * Adaptor which exports log files out of a defined directory.
     *
     * @param logFilePath directory containing the log files
     */
    public LogFileDiagnosticDataProvider(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    @Override
    public Set<Path> exportData(Path targetDirectory) throws IOException {
        LOG.info("Start export logs to diagnostic file");
        Set<Path> logFiles = getLogFiles();
        for (Path logFile : logFiles) {
            LOG.info("Export {} to diagnostic file", logFile);
            // Files.copy without options throws if a file of that name already exists in the
            // target directory, which aborts the rest of the export.
            Files.copy(logFile, targetDirectory.resolve(logFile.getFileName().toString()));
        }
        // The returned set holds the source paths in the log directory, not the copies.
        return logFiles;
    }

    private Set<Path> getLogFiles() throws IOException {
        // Files.list looks at direct entries only, not subdirectories. The try-with-resources
        // closes the directory stream.
        try (Stream<Path> filesInLogDir = Files.list(Paths.get(logFilePath))) {
            return filesInLogDir.filter(p -> {
                        String filename = p.getFileName().toString();
                        // Matches ".log" anywhere in the name, so "app.log.1" is included but
                        // "app.log.lck" is excluded.
                        return filename.contains(".log") &&
                               !filename.contains(".lck");
                    }
            ).collect(Collectors.toSet());
        }
    }
}
