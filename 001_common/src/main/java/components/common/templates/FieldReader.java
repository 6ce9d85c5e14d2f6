package components.common.templates;

/**
 * Template that reads field values from an input (import files)
 */
public interface FieldReader {
	/**
	 * @return true if the read header has a column for every field of the definition
	 */
	boolean matchesDefinition();

	/**
	 * writes the values of the current line into the members of the same name of the target
	 */
	void getFieldValues(Object target, String prefix) throws IllegalAccessException;

	RenderField getFieldBySourceName(String sourceName);
}
