/*
 * Covers the structured log format from end to end: a formatter writes records through a JDK
 * FileHandler, a parser reads them back, a reader service collects the records of a folder, an
 * export task copies log files and an in-memory handler keeps a bounded number of records. Here
 * error.log and error.log.1 count as logs. The reader and the export both leave notes.txt out,
 * even when its content is in log format.
 */
package ch.schiller.services.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.schiller.services.FxToolkit;

class LogFilesTest {

    @TempDir
    Path logDir;

    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    /** Writes one record with an exception through a JDK file handler, as the application logs. */
    private void logThroughFileHandler() throws Exception {
        final FileHandler handler = new FileHandler(logDir.resolve("error.log").toString());
        handler.setFormatter(new StructuredLogFormatter());
        final Logger logger = Logger.getLogger(LogFilesTest.class.getName());
        // Without parent handlers the record goes only to the file and not to the console as well.
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        logger.log(Level.SEVERE, "newer\n  indented", new IllegalStateException("boom"));
        // Removing and closing the handler flushes and closes the file before it is read. The
        // named logger is global, so a handler left on it would also receive other tests' records.
        logger.removeHandler(handler);
        handler.close();
    }

    @Test
    void readerServiceReturnsTheRecordsOfAFolderOrderedByTime() throws Exception {
        logThroughFileHandler();
        final LogRecord older = new LogRecord(Level.WARNING, "older");
        // 1000 ms after the epoch makes this record older than the one just logged.
        older.setMillis(1_000);
        Files.writeString(logDir.resolve("error.log.1"), new StructuredLogFormatter().format(older));
        // Valid log content under a name that is not a log file, so it must not show up in the
        // results.
        Files.writeString(logDir.resolve("notes.txt"), "@LOGENTRY  INFO 2020-01-02T03:04:05 a.B run 1\n@MESSAGE x\n");

        // The future carries the service result from the FX callbacks to the test thread, which
        // waits at most 30 seconds for it.
        final CompletableFuture<List<LogRecord>> result = new CompletableFuture<>();
        FxToolkit.run(() -> {
            // The service is created, wired and started on the FX thread, as a JavaFX Service
            // requires.
            final ErrorLogReaderService service = new ErrorLogReaderService(logDir);
            service.setOnSucceeded(event -> result.complete(service.getValue()));
            service.setOnFailed(event -> result.completeExceptionally(service.getException()));
            service.start();
        });
        final List<LogRecord> records = result.get(30, TimeUnit.SECONDS);

        // Records are sorted by time, so the older record from error.log.1 comes first and the
        // newer one keeps its line break and indentation.
        assertEquals(List.of("older", "newer\n  indented"), records.stream().map(LogRecord::getMessage).toList());
        assertEquals(1_000, records.get(0).getMillis());
        assertNull(records.get(0).getThrown());
        assertEquals(Level.SEVERE, records.get(1).getLevel());
        assertEquals(LogFilesTest.class.getName(), records.get(1).getSourceClassName());
        assertEquals("logThroughFileHandler", records.get(1).getSourceMethodName());
        // The exception read back holds the written stack trace as its message: class and message
        // first, then tab-indented at frames.
        assertTrue(records.get(1).getThrown().getMessage().startsWith("java.lang.IllegalStateException: boom\n\tat "));
    }

    @Test
    void parserKeepsEntriesWithMalformedHeadersAndDropsThoseWithoutMessage() throws Exception {
        // Three entries: the first header lacks fields, the second has an unreadable level, date
        // and number, and the third has no MESSAGE line, so it is dropped.
        final String log = "@LOGENTRY  INFO 2020-01-02T03:04:05 a.B\n@MESSAGE   too few fields\n"
                + "@LOGENTRY  NOLEVEL notadate a.B run x\n@MESSAGE   unreadable fields\n"
                + "@LOGENTRY  INFO 2020-01-02T03:04:05 a.B run 1\n";
        final List<LogRecord> records = new StructuredLogParser().parse(new BufferedReader(new StringReader(log)));

        assertEquals(List.of("too few fields", "unreadable fields"), records.stream().map(LogRecord::getMessage).toList());
        // An entry whose header lacks fields gets Level.OFF and no source class.
        assertEquals(Level.OFF, records.get(0).getLevel());
        assertNull(records.get(0).getSourceClassName());
        assertEquals(Level.OFF, records.get(1).getLevel());
        // With unreadable fields the time falls back to 0, while the method name is still taken
        // from its own position.
        assertEquals(0, records.get(1).getMillis());
        assertEquals("run", records.get(1).getSourceMethodName());
    }

    @Test
    void exportCopiesTheLogFilesAndAsksBeforeReplacingOne(@TempDir final Path destination) throws Exception {
        logThroughFileHandler();
        Files.writeString(logDir.resolve("error.log.1"), "rotated");
        Files.writeString(logDir.resolve("notes.txt"), "not a log");
        Files.writeString(destination.resolve("error.log"), "kept");
        final List<Path> asked = new ArrayList<>();

        // The callback is asked about each target that already exists, and returning false keeps
        // that target.
        final ExportErrorLogsTask keepExisting = new ExportErrorLogsTask(logDir, destination, target -> {
            asked.add(target);
            return false;
        });
        keepExisting.run();
        // get() rethrows any failure of run(), so a failed copy fails the test here.
        keepExisting.get();

        // Only error.log is asked about, because error.log.1 did not yet exist at the destination.
        assertEquals(List.of(destination.resolve("error.log")), asked);
        assertEquals("kept", Files.readString(destination.resolve("error.log")));
        assertEquals("rotated", Files.readString(destination.resolve("error.log.1")));
        assertTrue(Files.notExists(destination.resolve("notes.txt")));

        final ExportErrorLogsTask replace = new ExportErrorLogsTask(logDir, destination, target -> true);
        replace.run();
        replace.get();
        // After replacing, the file starts with the entry marker the formatter writes.
        assertTrue(Files.readString(destination.resolve("error.log")).startsWith(StructuredLogFormatter.LOGENTRY_CLASSIFIER));
    }

    @Test
    void inMemoryHandlerKeepsOnlyTheNewestRecords() {
        // With room for two records, publishing three drops the oldest one.
        final InMemoryLogHandler handler = new InMemoryLogHandler(2);
        for (final String message : List.of("a", "b", "c")) {
            handler.publish(new LogRecord(Level.INFO, message));
        }
        assertEquals(List.of("b", "c"), handler.getLogRecords().stream().map(LogRecord::getMessage).toList());

        for (final int limit : new int[] {0, -1}) {
            final InMemoryLogHandler none = new InMemoryLogHandler(limit);
            // For limits 0 and -1, publish must return within 5 seconds, and the preemptive
            // timeout stops the test if it hangs; nothing is kept.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> none.publish(new LogRecord(Level.INFO, "x")));
            assertTrue(none.getLogRecords().isEmpty());
        }
    }
}
