package components.common.tplRenderer;

import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML (or text) template with placeholders <code>${name}</code> or <code>${prefix.name}</code>.
 * Values come from objects given to fillFieldValues (their fields and getters) or are set by name;
 * the value set last wins. Unknown placeholders render empty.
 */
public class HTMLDoc {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(?:([\\w-]*)\\.)?(\\w+)\\}");

	private String template;
	private final StringBuilder parsed = new StringBuilder();
	/** filled sources and set values, oldest first: {prefix, object} or {prefix, name, value} */
	private final List<Object[]> values = new ArrayList<>();
	private Writer out;

	public HTMLDoc(String template) {
		this.template = template;
	}

	public static HTMLDoc loadTemplate(String path) throws IOException {
		return new HTMLDoc(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	public void clearFieldValues() {
		values.clear();
	}

	/**
	 * removes the objects of the given class name (or a subclass of it)
	 */
	public void clearFieldValues(String group) {
		values.removeIf(v -> v.length == 2 && isOfClass(v[1].getClass(), group));
	}

	private static boolean isOfClass(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			if (c.getSimpleName().equals(name)) return true;
		}
		return false;
	}

	public void fillFieldValues(Object src, String prefix) {
		if (src != null) values.add(new Object[] { prefix == null ? "" : prefix, src });
	}

	public void setFieldValueBySourceName(String name, Object value) {
		setFieldValueBySourceName("", name, value);
	}

	public void setFieldValueBySourceName(String prefix, String name, Object value) {
		values.add(new Object[] { prefix == null ? "" : prefix, name, value });
	}

	private String valueOf(String prefix, String name) {
		for (int i = values.size() - 1; i >= 0; i--) {
			Object[] v = values.get(i);
			if (!prefix.equalsIgnoreCase((String) v[0])) continue;
			if (v.length == 3) {
				if (name.equalsIgnoreCase((String) v[1])) return RenderField.format(v[2], FieldTypes.DateTime, null);
			} else {
				Object member = FieldRenderer.readMember(v[1], name);
				if (member != FieldRenderer.NOT_FOUND) return RenderField.format(member, FieldTypes.DateTime, null);
			}
		}
		return "";
	}

	/**
	 * @return the template with the current values
	 */
	public String parseTemplate(String tpl) {
		if (tpl == null) return "";
		Matcher m = PLACEHOLDER.matcher(tpl);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(valueOf(m.group(1) == null ? "" : m.group(1), m.group(2))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * appends the template with the current values to the parsed text (one line of a list)
	 */
	public void parseTemplate() {
		parsed.append(parseTemplate(template));
	}

	public String getParsed() {
		return parsed.toString();
	}

	private static String htmlLinefeeds(String text) {
		return text.replaceAll("(?<![>\r])\r?\n", "<br>\n");
	}

	/**
	 * turns the line feeds of the parsed text that do not follow a tag into &lt;br&gt;
	 */
	public void setHtmlLinefeeds() {
		String text = htmlLinefeeds(parsed.toString());
		parsed.setLength(0);
		parsed.append(text);
	}

	/**
	 * turns the line feeds of the template that do not follow a tag into &lt;br&gt;
	 */
	public void setHtmlLinefeedsTpl() {
		template = htmlLinefeeds(template);
	}

	public void open(String path) throws IOException {
		out = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8);
	}

	/**
	 * writes the template with the current values
	 */
	public void render() throws IOException {
		out.write(parseTemplate(template));
	}

	/**
	 * writes the parsed text
	 */
	public void renderParsed() throws IOException {
		out.write(parsed.toString());
	}

	public void close() throws IOException {
		out.close();
	}
}
