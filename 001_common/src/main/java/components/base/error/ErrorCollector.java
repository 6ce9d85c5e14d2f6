package components.base.error;

import components.base.log.ILogHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors of one request, e.g. for the error result of a REST call.
 */
public class ErrorCollector {

	private final ILogHandler logger;
	private final List<ErrorInfo> errors = new ArrayList<ErrorInfo>();

	public String lastMessage;
	public ErrorInfo lastError;

	public ErrorCollector(ILogHandler logger) {
		this.logger = logger;
	}

	public void handleException(Exception e) {
		handleException(e, true);
	}

	public void handleException(Exception e, boolean log) {
		if (log)
			ErrorHandler.handleException(logger == null ? null : logger.getLog(), e);
		lastError = new ErrorInfo(e);
		lastMessage = e.getMessage();
		errors.add(lastError);
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public List<ErrorInfo> getErrors() {
		return errors;
	}
}
