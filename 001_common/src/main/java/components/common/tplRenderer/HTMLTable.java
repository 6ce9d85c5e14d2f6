package components.common.tplRenderer;

import components.common.templates.FieldRenderer;
import components.common.templates.RenderField;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.stream.XMLStreamException;

/**
 * HTML table with one column per field, written to a file or to a string.
 * Definition attribute tableAttributes: attributes of the table tag (e.g. border="1").
 */
public class HTMLTable extends FieldRenderer {
	private boolean toString = false;
	private Writer out;

	public static HTMLTable loadDefinition(String path) throws XMLStreamException, IOException {
		return readDefinition(new HTMLTable(), path);
	}

	public void setStringWriter(boolean toString) {
		this.toString = toString;
	}

	/**
	 * @param path output file, unused when writing to a string
	 */
	public void open(String path) throws IOException {
		out = toString ? new StringWriter() : Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8);
	}

	public void renderTableStart(String caption) throws IOException {
		String attrs = getAttribute("tableAttributes", "");
		out.write("<table" + (attrs.isEmpty() ? "" : " " + attrs) + ">\n");
		if (caption != null && !caption.isEmpty()) out.write("<caption>" + escape(caption) + "</caption>\n");
	}

	public void renderTableHeader() throws IOException {
		out.write("<tr>");
		for (RenderField f : fields) {
			out.write("<th>" + escape(f.getName()) + "</th>");
		}
		out.write("</tr>\n");
	}

	public void renderTableLine() throws IOException {
		out.write("<tr>");
		for (RenderField f : fields) {
			out.write("<td>" + escape(f.get()) + "</td>");
		}
		out.write("</tr>\n");
	}

	public void renderTableEnd() throws IOException {
		out.write("</table>\n");
	}

	public void close() throws IOException {
		out.close();
	}

	/**
	 * @return the table written to the string
	 */
	public String getString() {
		return out.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
