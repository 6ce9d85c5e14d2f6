package components.base.exceptions;

/**
 * An exception whose cause has been logged already where it was raised.
 */
public class LoggedException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoggedException(String message) {
		super(message);
	}

	public LoggedException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
