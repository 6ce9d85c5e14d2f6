package components.common.templates;

/**
 * Value types of template fields
 */
public enum FieldTypes {
	String,
	Integer,
	Long,
	Double,
	Boolean,
	Date,
	DateTime
}
