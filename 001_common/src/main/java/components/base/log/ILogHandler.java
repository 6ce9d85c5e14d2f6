package components.base.log;

import java.util.logging.Handler;
import java.util.logging.Logger;

public interface ILogHandler {

	Logger getLog();

	Logger getLogPerformance();

	Logger getLogScheduler();

	Logger getLogSync();

	void initLogStdErr();

	void initLogSync();

	void initLogAuth();

	void closeAllLogs();

	void addLogHandler(String loggerName, Handler handler);

	void removeLogHandler(String loggerName, Handler handler);
}
