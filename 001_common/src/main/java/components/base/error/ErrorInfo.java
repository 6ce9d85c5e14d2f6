package components.base.error;

public class ErrorInfo {

	public String errorClass;
	public String message;
	public String nestedMessage;

	public ErrorInfo() {
	}

	public ErrorInfo(Throwable e) {
		errorClass = e.getClass().getName();
		message = e.getMessage();
		Throwable cause = e;
		while (cause.getCause() != null)
			cause = cause.getCause();
		nestedMessage = cause == e ? "" : cause.getMessage();
	}

	public String getNestedMessage() {
		return nestedMessage;
	}
}
