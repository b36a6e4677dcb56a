/*
 * Loads the log records from the files of one directory in the background and returns them as one
 * list ordered by time. Each start of the service builds a fresh task for the same directory. The
 * task lists the matching files, reads each one whole, parses it with StructuredLogParser, then
 * merges the results and sorts them.
 */
package ch.schiller.services.log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public final class ErrorLogReaderService extends Service<List<LogRecord>> {

    private final Path logDirectory;

    public ErrorLogReaderService(final Path logDirectory) {
        this.logDirectory = logDirectory;
    }

    @Override
    protected Task<List<LogRecord>> createTask() {
        // A JavaFX Service needs a new Task for each run, because a Task can execute only once.
        return new ErrorLogReaderTask(logDirectory);
    }

    private static final class ErrorLogReaderTask extends Task<List<LogRecord>> {

        private final Path logDirectory;

        public ErrorLogReaderTask(final Path logDirectory) {
            this.logDirectory = logDirectory;
        }

        @Override
        protected List<LogRecord> call() throws Exception {
            final List<LogRecord> records = new ArrayList<>();
            for (final Path logFile : getLogFiles()) {
                records.addAll(readLogFile(logFile));
            }
            // The sort is stable, so records with equal timestamps keep the order in which they
            // were added. File order comes from a set, so ties across files have no fixed order.
            // Records whose date could not be parsed carry 0 and sort first.
            Collections.sort(records, (a, b) -> Long.compare(a.getMillis(), b.getMillis()));
            return records;
        }

        private List<LogRecord> readLogFile(final Path logFile) throws IOException {
            final String logFileContent = new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8);
            // Whitespace-only files yield an empty list without running the parser.
            if (logFileContent.trim().isEmpty()) {
                return Collections.emptyList();
            }
            final StructuredLogParser parser = new StructuredLogParser();
            return parser.parse(new BufferedReader(new StringReader(logFileContent)));
        }

        private Set<Path> getLogFiles() throws IOException {
            try (Stream<Path> dir = Files.list(logDirectory)) {
                return dir.filter(p -> {
                    String filename = p.getFileName().toString();
                    // Only the top level of the directory is listed: "app.log.0" is kept, while a
                    // lock file such as "app.log.lck" is dropped.
                    return filename.contains(".log") && ! filename.contains(".lck");
                }).collect(Collectors.toSet());
            }
        }
    }
}
