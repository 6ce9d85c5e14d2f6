package components.base.error;

import components.base.exceptions.LoggedException;
import components.base.log.ILogHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorHandler {

	public static ILogHandler logger;

	public static void handleException(Throwable e) {
		if (logger == null || logger.getLog() == null) {
			e.printStackTrace();
			return;
		}
		handleException(logger.getLog(), e, true);
	}

	public static void handleException(Logger log, Throwable e) {
		handleException(log, e, true);
	}

	/**
	 * Logs the exception severe to the given logger, with its stack trace when withStackTrace.
	 * The cause of a LoggedException has been logged already where it was raised: only its message.
	 */
	public static void handleException(Logger log, Throwable e, boolean withStackTrace) {
		if (log == null) {
			e.printStackTrace();
			return;
		}
		if (e instanceof LoggedException)
			log.warning(e.getMessage());
		else if (withStackTrace)
			log.log(Level.SEVERE, e.getClass().getName() + ": " + e.getMessage(), e);
		else
			log.severe(e.getClass().getName() + ": " + e.getMessage());
	}
}
