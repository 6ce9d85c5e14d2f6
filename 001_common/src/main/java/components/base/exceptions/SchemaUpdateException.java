package components.base.exceptions;

/**
 * Thrown when the database schema can not be updated to the current version.
 */
public class SchemaUpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchemaUpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
