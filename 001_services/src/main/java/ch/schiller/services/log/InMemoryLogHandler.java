package ch.schiller.services.log;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Keeps the most recent records in memory, dropping the oldest once more than maxCachedRecords are
 * held. With a limit of 0 or less nothing is kept.
 */
public final class InMemoryLogHandler extends Handler {

	private final int maxCachedRecords;
	private final Deque<LogRecord> logRecords;
	
	public InMemoryLogHandler(final int maxCachedRecords) {
		this.maxCachedRecords = maxCachedRecords;
		logRecords = new LinkedList<>();
	}
	
	public synchronized List<LogRecord> getLogRecords() {
		// Returns a snapshot, so callers can iterate it while other threads keep publishing.
		return new ArrayList<>(logRecords);
	}

	@Override
	public synchronized void publish(LogRecord record) {
		logRecords.add(copyLogRecord(record));
		// Trims from the head, so the deque holds the newest records in publish order; a negative
		// limit keeps none.
		while(logRecords.size() > Math.max(maxCachedRecords, 0)) {
			logRecords.pollFirst();			
		}
	}

	@Override
	public void flush() {
		// nothing to do
	}

	@Override
	public void close() {
		// nothing to do		
	}

	/**
	 * Copies a log record before it is stored for later retrieval.
	 * 
	 * @param original The {@link LogRecord} instance to copy.
	 * @return The copied {@link LogRecord} instance.
	 */
	private LogRecord copyLogRecord(final LogRecord original) {
		// The copy shares the parameters array and thrown instance with the original; only the
		// record object itself is new.
		final LogRecord copy = new LogRecord(original.getLevel(), original.getMessage());
		copy.setLoggerName(original.getLoggerName());
		copy.setMillis(original.getMillis());
		copy.setParameters(original.getParameters());
		copy.setResourceBundle(original.getResourceBundle());
		copy.setResourceBundleName(original.getResourceBundleName());
		copy.setSequenceNumber(original.getSequenceNumber());
		copy.setSourceClassName(original.getSourceClassName());
		copy.setSourceMethodName(original.getSourceMethodName());
		copy.setThreadID(original.getThreadID());
		copy.setThrown(original.getThrown());
		return copy;
	}
}
