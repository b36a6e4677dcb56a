/*
 * Rebuilds LogRecord objects from text written by StructuredLogFormatter, one line at a time.
 * parse feeds every line to a fresh ParserStateMachine, which collects header fields, message text
 * and exception text in its own fields. It emits a record when the next header line arrives, and
 * finish emits the last pending record, so it must run after the final line. Stack traces come
 * back as text only, wrapped in a throwable that carries no frames.
 */
package ch.schiller.services.log;

import static ch.schiller.services.log.StructuredLogFormatter.EXCEPTION_CLASSIFIER;
import static ch.schiller.services.log.StructuredLogFormatter.LOGENTRY_CLASSIFIER;
import static ch.schiller.services.log.StructuredLogFormatter.MESSAGE_CLASSIFIER;

import java.io.BufferedReader;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses log files written using the {@link StructuredLogFormatter}.
 * 
 * Implemented as a state machine processing one logfile line at a time.
 */
public final class StructuredLogParser {

    private static final Logger LOG = LoggerFactory.getLogger(StructuredLogParser.class);

    public List<LogRecord> parse(final BufferedReader logReader) throws IOException {
        final ParserStateMachine stateMachine = new ParserStateMachine();
        String currentLine;
        while ((currentLine = logReader.readLine()) != null) {
            stateMachine.process(currentLine);
        }
        return stateMachine.finish();
    }

    /**
     * State machine which is used to parse a logfile.
     *
     * The next state is determined by inspecting the first characters of the log line
     * which form the line classifier.
     */
    private final class ParserStateMachine {

        private EParserState state = EParserState.ENTRY_START;
        private final List<LogRecord> records = new ArrayList<>();

        // fields of a log record
        private Level level;
        private long millis;
        private String className;
        private String methodName;
        private int threadId;
        private StringBuilder message;
        private StringBuilder exception;

        /**
         * A classifier prefix takes priority over the current state. A line without one continues
         * the message or exception being read, and is dropped in ENTRY_START, for example text
         * before the first header. Any exception marks the line as skipped, and parse ignores the
         * returned flag.
         */
        boolean process(final String data) {
            try {
                if (data.startsWith(LOGENTRY_CLASSIFIER)) {
                    processLogEntry(data);
                } else if (data.startsWith(MESSAGE_CLASSIFIER)) {
                    processMessage(data);
                } else if (data.startsWith(EXCEPTION_CLASSIFIER)) {
                    processException(data);
                } else if (state == EParserState.EXCEPTION) {
                    processException(data);
                } else if (state == EParserState.MESSAGE) {
                    processMessage(data);
                }
                return true; // no exception thrown, everything okay
            } catch (Exception ignore) {
                return false;
            }
        }

        List<LogRecord> finish() {
            createAndAddLogRecord();
            return records;
        }

        private void createAndAddLogRecord() {
            // A record needs both a level and a message, so a header without a message line, or a
            // message seen before any header, produces nothing.
            if (message != null && level != null) {
                final LogRecord record = new LogRecord(level, message.toString());
                record.setMillis(millis);
                record.setSourceClassName(className);
                record.setSourceMethodName(methodName);
                record.setThreadID(threadId);
                if (exception != null) {
                    record.setThrown(new LogRecordThrowable(exception.toString()));
                }
                records.add(record);
            }
        }

        private void processLogEntry(final String data) {
            // The state is ENTRY_START right after a header, so two consecutive headers emit
            // nothing for the first one, which has no message anyway.
            if (state != EParserState.ENTRY_START) {
                createAndAddLogRecord();
            }
            // Splitting on single whitespace after trimming gives exactly five fields only when
            // the class and method names contain no spaces. A malformed header still starts a
            // record, at level OFF with zeroed fields.
            final String[] fields = data.substring(LOGENTRY_CLASSIFIER.length()).trim().split("\\s");
            if (fields.length == 5) {
                level = parseLevel(fields[0]);
                millis = parseDateTime(fields[1]);
                className = fields[2];
                methodName = fields[3];
                threadId = parseThreadId(fields[4]);
            } else {
                LOG.debug("Log entry line does not contain 5 fields: {}", data);
                level = Level.OFF;
                millis = 0;
                className = null;
                methodName = null;
                threadId = 0;
            }
            message = null;
            exception = null;
            state = EParserState.ENTRY_START;
        }

        private Level parseLevel(final String level) {
            try {
                return Level.parse(level);
            } catch (final IllegalArgumentException ex) {
                LOG.debug("Parsing log level failed: {}", level, ex);
                return Level.OFF;
            }
        }

        private long parseDateTime(final String formattedDateTime) {
            try {
                final LocalDateTime dateTime = LocalDateTime.parse(formattedDateTime,
                        DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                // The formatter wrote local time in the system zone, so converting back in the
                // same zone restores the epoch millis; a failed parse gives 0.
                return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (final DateTimeParseException ex) {
                LOG.debug("Parsing date-time failed: {}", formattedDateTime, ex);
                return 0;
            }
        }

        private int parseThreadId(final String threadId) {
            try {
                return Integer.parseInt(threadId);
            } catch (final NumberFormatException ex) {
                LOG.debug("Parsing thread-id failed: {}", threadId, ex);
                return 0;
            }
        }

        private void processMessage(final String data) {
            if (data.startsWith(MESSAGE_CLASSIFIER)) {
                message = new StringBuilder();
                // The trim removes the classifier padding, so "@MESSAGE   hello" starts the
                // message as "hello". Continuation lines are appended after a newline without
                // trimming.
                message.append(data.substring(MESSAGE_CLASSIFIER.length()).trim());
            } else {
                message.append('\n').append(data);
            }
            state = EParserState.MESSAGE;
        }

        private void processException(final String data) {
            if (data.startsWith(EXCEPTION_CLASSIFIER)) {
                exception = new StringBuilder();
                exception.append(data.substring(EXCEPTION_CLASSIFIER.length()).trim());
            } else {
                // Stack trace lines such as "\tat ..." arrive here. The blank line the formatter
                // leaves after the printStackTrace output is appended as a trailing newline.
                exception.append('\n').append(data);
            }
            state = EParserState.EXCEPTION;
        }
    }

    private enum EParserState {
        ENTRY_START, MESSAGE, EXCEPTION;
    }

    private static final class LogRecordThrowable extends Throwable {

        public LogRecordThrowable(final String message) {
            // Suppression and a writable stack trace are disabled, so this throwable holds only
            // the stored trace text as its message and reports no frames of its own.
            super(message, null, false, false);
        }
    }
}
