/*
 * Formats each log record as a block of lines tagged by classifier prefixes, so
 * StructuredLogParser can split a file back into records. A header line carries the level, local
 * timestamp, source class, source method and thread id, separated by single spaces. A message line
 * follows. An exception line holding the full stack trace is added only when the record has a
 * thrown value.
 */
package ch.schiller.services.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class StructuredLogFormatter extends Formatter {

    public static final String LOGENTRY_CLASSIFIER = "@LOGENTRY";
    public static final String MESSAGE_CLASSIFIER = "@MESSAGE";
    public static final String EXCEPTION_CLASSIFIER = "@EXCEPTION";

    @Override
    public String format(final LogRecord record) {
        final StringBuilder logentry = new StringBuilder();

        // The padding after each classifier ("@LOGENTRY" plus 2 spaces, "@MESSAGE" plus 3,
        // "@EXCEPTION" plus 1) makes the content begin after 11 characters on every kind of line.
        logentry.append(LOGENTRY_CLASSIFIER).append("  ");
        logentry.append(record.getLevel().getName()).append(' ');
        logentry.append(getFormattedLocalDateTime(record.getMillis())).append(' ');
        logentry.append(record.getSourceClassName()).append(' ');
        logentry.append(record.getSourceMethodName()).append(' ');
        logentry.append(record.getThreadID());
        logentry.append('\n');

        logentry.append(MESSAGE_CLASSIFIER).append("   ");
        logentry.append(formatMessage(record));
        logentry.append('\n');

        if (record.getThrown() != null) {
            logentry.append(EXCEPTION_CLASSIFIER).append(' ');
            logentry.append(formatThrowable(record.getThrown()));
            logentry.append('\n');
        }
        return logentry.toString();
    }

    private String getFormattedLocalDateTime(final long millis) {
        final Instant instant = Instant.ofEpochMilli(millis);
        final LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        // Nanoseconds are printed as a fraction, so millisecond precision survives the parser's
        // reverse conversion in the same default time zone.
        return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(localDateTime);
    }

    private String formatThrowable(final Throwable throwable) {
        final StringWriter writer = new StringWriter();
        try (PrintWriter stackTraceWriter = new PrintWriter(writer)) {
            throwable.printStackTrace(stackTraceWriter);
        }
        return writer.toString();
    }
}
