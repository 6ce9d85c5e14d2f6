package components.common.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class StreamUtils {

	/**
	 * @return the request body as text (UTF-8 unless the request names its charset)
	 */
	public static String getStringFromRequest(HttpServletRequest req) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = req.getInputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toString(req.getCharacterEncoding() == null ? "UTF-8" : req.getCharacterEncoding());
	}
}
