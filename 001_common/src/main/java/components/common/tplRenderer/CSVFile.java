package components.common.tplRenderer;

import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.templates.RenderField;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * CSV file rendered from or read into a field definition.
 * Definition attributes: separator (default ";"), encoding (default UTF-8), header (default true).
 */
public class CSVFile extends FieldRenderer implements FieldReader, IORenderer {
	private Writer out;
	private OutputStream ownStream;
	private BufferedReader in;

	public static CSVFile loadDefinition(String path) throws XMLStreamException, IOException {
		return readDefinition(new CSVFile(), path);
	}

	private char separator() {
		return getAttribute("separator", ";").charAt(0);
	}

	@Override
	public void openOut(String path) throws IOException {
		ownStream = new FileOutputStream(path);
		openOut(ownStream);
	}

	@Override
	public void openOut(OutputStream stream) throws IOException {
		out = new BufferedWriter(new OutputStreamWriter(stream, getAttribute("encoding", "UTF-8")));
		if (Boolean.parseBoolean(getAttribute("header", "true"))) {
			List<String> names = new ArrayList<>();
			for (RenderField f : fields) {
				names.add(f.getName());
			}
			writeLine(names);
		}
	}

	@Override
	public void renderLine() throws IOException {
		List<String> values = new ArrayList<>();
		for (RenderField f : fields) {
			values.add(f.get());
		}
		writeLine(values);
	}

	private void writeLine(List<String> values) throws IOException {
		String sep = String.valueOf(separator());
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			String v = values.get(i);
			if (i > 0) line.append(sep);
			if (v.contains(sep) || v.contains("\"") || v.contains("\n") || v.contains("\r")) {
				v = "\"" + v.replace("\"", "\"\"") + "\"";
			}
			line.append(v);
		}
		out.write(line.append("\r\n").toString());
	}

	@Override
	public void closeOut() throws IOException {
		out.flush();
		if (ownStream != null) {
			out.close();
			ownStream = null;
		}
	}

	@Override
	public void openIn(InputStream stream) throws IOException {
		in = new BufferedReader(new InputStreamReader(stream, getAttribute("encoding", "UTF-8")));
		in.mark(1);
		if (in.read() != '\uFEFF') in.reset();
	}

	@Override
	public void readHeader() throws IOException {
		List<String> header = readRecord();
		mapHeader(header == null ? new ArrayList<>() : header);
	}

	@Override
	public boolean readLine() throws IOException {
		List<String> cells;
		do {
			cells = readRecord();
			if (cells == null) return false;
		} while (cells.size() == 1 && cells.get(0).trim().isEmpty());
		readValues(new ArrayList<>(cells));
		return true;
	}

	/**
	 * @return the cells of the next record (quoted cells may hold separators, quotes and line feeds), null at the end
	 */
	private List<String> readRecord() throws IOException {
		char sep = separator();
		List<String> cells = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		int c;
		while ((c = in.read()) != -1) {
			any = true;
			if (quoted) {
				if (c == '"') {
					in.mark(1);
					if (in.read() == '"') {
						cell.append('"');
					} else {
						quoted = false;
						in.reset();
					}
				} else {
					cell.append((char) c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == sep) {
				cells.add(cell.toString());
				cell.setLength(0);
			} else if (c == '\n') {
				break;
			} else if (c != '\r') {
				cell.append((char) c);
			}
		}
		if (!any) return null;
		cells.add(cell.toString());
		return cells;
	}
}
