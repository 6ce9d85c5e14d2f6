package components.common.mapper;

public class JSONStreamException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONStreamException(String message, Throwable cause) {
		super(message, cause);
	}
}
