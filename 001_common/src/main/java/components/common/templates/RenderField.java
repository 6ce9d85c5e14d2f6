package components.common.templates;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One field (column) of a template: the member it is read from, its type, format and current value
 */
public class RenderField {
	/** column title */
	protected String name;
	/** member name of the source object */
	protected String sourceField;
	/** prefix the source object is filled with, e.g. "customer" */
	protected String sourcePrefix = "";
	/** class name of the source object, for clearFieldValues(group) */
	protected String group = "";
	protected FieldTypes type = FieldTypes.String;
	protected String format;
	protected Object value;
	/** class the value was last filled from */
	protected Class<?> filledFrom;

	public RenderField(String name, String sourceField) {
		this.name = name;
		this.sourceField = sourceField;
	}

	public String getName() {
		return name;
	}

	public String getSourceField() {
		return sourceField;
	}

	public FieldTypes getType() {
		return type;
	}

	public void setType(FieldTypes type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * @return the value as text, formatted by type and format
	 */
	public String get() {
		return format(value, type, format);
	}

	/**
	 * sets the value from read text or cell content, converted to the field type
	 */
	public void setParsed(Object raw) throws ParseException {
		if (raw == null || raw.toString().trim().isEmpty()) {
			value = null;
			return;
		}
		String text = raw instanceof Double && (Double) raw == Math.rint((Double) raw) ? java.lang.String.valueOf(((Double) raw).longValue()) : raw.toString().trim();
		switch (type) {
			case Integer:
				value = raw instanceof Number ? ((Number) raw).intValue() : java.lang.Integer.valueOf(text);
				break;
			case Long:
				value = raw instanceof Number ? ((Number) raw).longValue() : java.lang.Long.valueOf(text);
				break;
			case Double:
				value = raw instanceof Number ? ((Number) raw).doubleValue() : java.lang.Double.valueOf(text.indexOf('.') < 0 ? text.replace(',', '.') : text);
				break;
			case Boolean:
				value = raw instanceof java.lang.Boolean ? raw : java.lang.Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
				break;
			case Date:
			case DateTime:
				value = raw instanceof java.util.Date ? raw : new SimpleDateFormat(dateFormat(type, format)).parse(text);
				break;
			default:
				value = raw instanceof java.util.Date ? format(raw, type, format) : text;
		}
	}

	static String dateFormat(FieldTypes type, String format) {
		if (format != null && !format.isEmpty()) return format;
		return type == FieldTypes.Date ? "dd.MM.yyyy" : "dd.MM.yyyy HH:mm:ss";
	}

	/**
	 * formats a value for output; dates by format (default dd.MM.yyyy [HH:mm:ss]), numbers by a DecimalFormat pattern
	 */
	public static String format(Object value, FieldTypes type, String format) {
		if (value == null) return "";
		if (value instanceof java.util.Date) return new SimpleDateFormat(dateFormat(type, format)).format(value);
		if (value instanceof Number && format != null && !format.isEmpty()) return new DecimalFormat(format).format(value);
		return value.toString();
	}
}
