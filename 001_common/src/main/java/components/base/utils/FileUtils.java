package components.base.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class FileUtils {

	public static boolean exists(String path) {
		return Files.exists(Paths.get(path));
	}

	public static boolean delete(File file) {
		return file.delete();
	}

	public static boolean delete(String path) {
		return delete(new File(path));
	}

	/**
	 * Copies a file, or a directory with its content, replacing existing files; keepTime keeps
	 * the file times. False when there is no source.
	 */
	public static boolean copy(String from, String to, boolean keepTime) throws IOException {
		Path src = Paths.get(from);
		Path dst = Paths.get(to);
		if (!Files.exists(src))
			return false;
		CopyOption[] options = keepTime
				? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES }
				: new CopyOption[] { StandardCopyOption.REPLACE_EXISTING };
		try (Stream<Path> walk = Files.walk(src)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path target = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					if (target.getParent() != null)
						Files.createDirectories(target.getParent());
					Files.copy(p, target, options);
				}
			}
		}
		return true;
	}

	/**
	 * Files of a directory whose names match the regular expression.
	 */
	public static File[] getFiles(String dir, String regex) {
		File[] files = new File(dir).listFiles(f -> f.isFile() && f.getName().matches(regex));
		return files == null ? new File[0] : files;
	}

	/**
	 * Writes the stream to the file, replacing it.
	 */
	public static void rewrite(InputStream in, String file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
	}

	/**
	 * Writes the stream (UTF-8 text) to the writer.
	 */
	public static void rewrite(InputStream in, Writer out) throws IOException {
		Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
		reader.transferTo(out);
		out.flush();
	}
}
