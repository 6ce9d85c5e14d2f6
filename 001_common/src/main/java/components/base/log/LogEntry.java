package components.base.log;

import java.util.Date;
import java.util.logging.LogRecord;

public class LogEntry {

	public Date timestamp;
	public String level;
	public String message;

	public LogEntry() {
	}

	public LogEntry(LogRecord record) {
		timestamp = new Date(record.getMillis());
		level = record.getLevel().getName();
		message = record.getMessage();
	}
}
