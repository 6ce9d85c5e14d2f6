package components.base.log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Collects the records of a logger as LogEntries, e.g. the scan log a client polls.
 */
public class LogEntryHandler extends Handler {

	private final ConcurrentLinkedQueue<LogEntry> entries = new ConcurrentLinkedQueue<LogEntry>();

	@Override
	public void publish(LogRecord record) {
		if (isLoggable(record))
			entries.add(new LogEntry(record));
	}

	public LogEntry poll() {
		return entries.poll();
	}

	public void clear() {
		entries.clear();
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		entries.clear();
	}
}
