/*
 * Copies the log files of one directory into a destination directory as a background task, keeping
 * each file's name. The JDK loggers are flushed first so the copies include pending output. The
 * disk cache is flushed after the loop so the copied files reach the disk.
 */
package ch.schiller.services.log;

import ch.schiller.commons.JDKLogUtils;
import ch.schiller.commons.platform.PlatformUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;

public final class ExportErrorLogsTask extends Task<Void> {

    private final Path logFilesDirectory;
    private final Path destinationDir;
    private final Function<Path, Boolean> overwriteCallback;

    public ExportErrorLogsTask(final Path logFilesDirectory, final Path destinationDir,
            final Function<Path, Boolean> overwriteCallback) {
        this.logFilesDirectory = logFilesDirectory;
        this.destinationDir = destinationDir;
        this.overwriteCallback = overwriteCallback;
    }

    @Override
    protected Void call() throws Exception {
        // trigger flushing of JDK loggers
        JDKLogUtils.flushJDKLoggers();
        for (final Path logFile : getLogFiles()) {
            final Path target = destinationDir.resolve(logFile.getFileName());
            // An absent target is copied directly. An existing target is replaced only if the
            // callback returns true for its path, and the callback runs on the task's worker
            // thread.
            if (Files.notExists(target) || overwriteCallback.apply(target)) {
                Files.copy(logFile, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // make sure the copied files are written to disk
        PlatformUtils.flushDiskCache();
        return null;
    }

    private Set<Path> getLogFiles() throws IOException {
        try (Stream<Path> filesInLogDir = Files.list(logFilesDirectory)) {
            return filesInLogDir.filter(p -> p.getFileName().toString().contains(".log")).collect(Collectors.toSet());
        }
    }

}
