package components.common.tplRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Renderer writing field values line by line to a file, or reading them line by line
 */
public interface IORenderer {
	void openOut(String path) throws IOException;

	void openOut(OutputStream out) throws IOException;

	void renderLine() throws IOException;

	void closeOut() throws IOException;

	void openIn(InputStream in) throws IOException;

	void readHeader() throws IOException;

	/**
	 * reads the next line into the field values
	 * @return false at the end of the input
	 */
	boolean readLine() throws IOException;
}
