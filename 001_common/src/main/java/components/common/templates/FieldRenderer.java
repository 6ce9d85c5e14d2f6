package components.common.templates;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Template with a list of fields whose values are filled from objects and rendered (or read back).
 * Definition file:
 * <pre>
 * &lt;template version="1.0" separator=";"&gt;
 *   &lt;field name="Column title" source="memberName" prefix="" group="" type="String" format=""/&gt;
 * &lt;/template&gt;
 * </pre>
 * Root attributes other than version are kept for the subclass (separator, encoding, header, tableAttributes).
 */
public abstract class FieldRenderer {
	public static final Object NOT_FOUND = new Object();

	protected List<RenderField> fields = new ArrayList<>();
	protected Map<String, String> attributes = new LinkedHashMap<>();
	protected String tplVersion;
	protected String tplPath;
	protected String reportName = "";
	/** field of each input column, null for unknown columns (set by readHeader) */
	protected List<RenderField> inColumns = new ArrayList<>();

	/**
	 * reads the definition file into the given renderer
	 */
	protected static <R extends FieldRenderer> R readDefinition(R renderer, String path) throws XMLStreamException, IOException {
		renderer.tplPath = path;
		try (InputStream in = new FileInputStream(path)) {
			XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(in);
			boolean root = true;
			while (xml.hasNext()) {
				if (xml.next() != XMLStreamConstants.START_ELEMENT) continue;
				if (root) {
					for (int i = 0; i < xml.getAttributeCount(); i++) {
						if (xml.getAttributeLocalName(i).equals("version")) renderer.tplVersion = xml.getAttributeValue(i);
						else renderer.attributes.put(xml.getAttributeLocalName(i), xml.getAttributeValue(i));
					}
					root = false;
				} else if (xml.getLocalName().equals("field")) {
					RenderField f = new RenderField(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "source"));
					if (f.name == null) f.name = f.sourceField;
					if (xml.getAttributeValue(null, "prefix") != null) f.sourcePrefix = xml.getAttributeValue(null, "prefix");
					if (xml.getAttributeValue(null, "group") != null) f.group = xml.getAttributeValue(null, "group");
					if (xml.getAttributeValue(null, "type") != null) f.type = FieldTypes.valueOf(xml.getAttributeValue(null, "type"));
					f.format = xml.getAttributeValue(null, "format");
					renderer.fields.add(f);
				}
			}
			xml.close();
		}
		return renderer;
	}

	public void saveDefinition(String path) throws XMLStreamException, IOException {
		try (OutputStream out = new FileOutputStream(path)) {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeCharacters("\n");
			xml.writeStartElement("template");
			if (tplVersion != null) xml.writeAttribute("version", tplVersion);
			for (Map.Entry<String, String> a : attributes.entrySet()) {
				xml.writeAttribute(a.getKey(), a.getValue());
			}
			for (RenderField f : fields) {
				xml.writeCharacters("\n\t");
				xml.writeEmptyElement("field");
				xml.writeAttribute("name", f.name);
				xml.writeAttribute("source", f.sourceField);
				if (!f.sourcePrefix.isEmpty()) xml.writeAttribute("prefix", f.sourcePrefix);
				if (!f.group.isEmpty()) xml.writeAttribute("group", f.group);
				xml.writeAttribute("type", f.type.name());
				if (f.format != null) xml.writeAttribute("format", f.format);
			}
			xml.writeCharacters("\n");
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.close();
		}
	}

	protected String getAttribute(String name, String defaultValue) {
		return attributes.getOrDefault(name, defaultValue);
	}

	public String getTplVersion() {
		return tplVersion;
	}

	public void setTplVersion(String tplVersion) {
		this.tplVersion = tplVersion;
	}

	public String getTplPath() {
		return tplPath;
	}

	public List<RenderField> getFieldList() {
		return fields;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public void clearFieldValues() {
		for (RenderField f : fields) {
			f.value = null;
		}
	}

	/**
	 * clears the fields of one group: fields defined with that group, or last filled from a class of that name
	 */
	public void clearFieldValues(String group) {
		for (RenderField f : fields) {
			if (group.equalsIgnoreCase(f.group) || isOfClass(f.filledFrom, group)) f.value = null;
		}
	}

	private static boolean isOfClass(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			if (c.getSimpleName().equals(name)) return true;
		}
		return false;
	}

	private static boolean prefixMatches(RenderField f, String prefix) {
		return f.sourcePrefix.equalsIgnoreCase(prefix == null ? "" : prefix);
	}

	/**
	 * fills every field of this prefix that the source object has as member (field or getter)
	 */
	public void fillFieldValues(Object src, String prefix) {
		if (src == null) return;
		for (RenderField f : fields) {
			if (!prefixMatches(f, prefix)) continue;
			Object v = readMember(src, f.sourceField);
			if (v != NOT_FOUND) {
				f.value = v;
				f.filledFrom = src.getClass();
			}
		}
	}

	public void setFieldValueBySourceName(String sourceName, Object value) {
		setFieldValueBySourceName("", sourceName, value);
	}

	public void setFieldValueBySourceName(String prefix, String sourceName, Object value) {
		for (RenderField f : fields) {
			if (prefixMatches(f, prefix) && f.sourceField.equalsIgnoreCase(sourceName)) f.value = value;
		}
	}

	public RenderField getFieldBySourceName(String sourceName) {
		for (RenderField f : fields) {
			if (f.sourceField.equalsIgnoreCase(sourceName)) return f;
		}
		return null;
	}

	/**
	 * maps the columns of a read header line to the fields (by title or source name)
	 */
	protected void mapHeader(List<String> header) {
		inColumns.clear();
		for (String h : header) {
			RenderField col = null;
			for (RenderField f : fields) {
				if (f.name.equalsIgnoreCase(h.trim()) || f.sourceField.equalsIgnoreCase(h.trim())) col = f;
			}
			inColumns.add(col);
		}
	}

	/**
	 * @return true if the read header has a column for every field
	 */
	public boolean matchesDefinition() {
		for (RenderField f : fields) {
			if (!inColumns.contains(f)) return false;
		}
		return true;
	}

	/**
	 * sets the field values from one read line
	 */
	protected void readValues(List<Object> cells) throws IOException {
		clearFieldValues();
		for (int i = 0; i < cells.size() && i < inColumns.size(); i++) {
			if (inColumns.get(i) == null) continue;
			try {
				inColumns.get(i).setParsed(cells.get(i));
			} catch (ParseException | NumberFormatException e) {
				throw new IOException("Invalid value '" + cells.get(i) + "' in column " + inColumns.get(i).name, e);
			}
		}
	}

	/**
	 * writes the field values of this prefix into the members of the same name of the target
	 */
	public void getFieldValues(Object target, String prefix) throws IllegalAccessException {
		for (RenderField f : fields) {
			if (f.value == null || !prefixMatches(f, prefix)) continue;
			Field m = findField(target.getClass(), f.sourceField);
			if (m == null || Modifier.isFinal(m.getModifiers())) continue;
			Object v = convert(f.value, m.getType());
			if (v != NOT_FOUND) m.set(target, v);
		}
	}

	private static Object convert(Object v, Class<?> type) {
		if (type.isInstance(v)) return v;
		if (type == String.class) return v.toString();
		if (v instanceof Number) {
			Number n = (Number) v;
			if (type == int.class || type == Integer.class) return n.intValue();
			if (type == long.class || type == Long.class) return n.longValue();
			if (type == double.class || type == Double.class) return n.doubleValue();
			if (type == float.class || type == Float.class) return n.floatValue();
		}
		if (v instanceof java.util.Date && type == Timestamp.class) return new Timestamp(((java.util.Date) v).getTime());
		if (v instanceof Boolean && type == boolean.class) return v;
		return NOT_FOUND;
	}

	private static Field findField(Class<?> c, String name) {
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equalsIgnoreCase(name) && !Modifier.isStatic(f.getModifiers())) {
					try {
						f.setAccessible(true);
						return f;
					} catch (RuntimeException e) {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * @return the value of the member (field, getX()/isX() or x()) of the object, or NOT_FOUND
	 */
	public static Object readMember(Object src, String name) {
		Field f = findField(src.getClass(), name);
		try {
			if (f != null) return f.get(src);
			String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			for (String m : new String[] { "get" + cap, "is" + cap, name }) {
				try {
					Method method = src.getClass().getMethod(m);
					if (method.getReturnType() != void.class) return method.invoke(src);
				} catch (NoSuchMethodException e) {
					// try the next name
				}
			}
		} catch (ReflectiveOperationException e) {
			return NOT_FOUND;
		}
		return NOT_FOUND;
	}
}
