package components.base.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class PathUtils {

	/**
	 * Creates the directory with its parents; true when it exists afterwards.
	 */
	public static boolean createDirectory(String path) {
		return createDirectory(new File(path));
	}

	public static boolean createDirectory(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Deletes a file or directory; a directory with its content when recursive.
	 */
	public static void delete(String path, boolean recursive) throws IOException {
		Path p = Paths.get(path);
		if (!Files.exists(p))
			return;
		if (recursive && Files.isDirectory(p)) {
			try (Stream<Path> walk = Files.walk(p)) {
				for (Path f : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
					Files.delete(f);
			}
		} else {
			Files.delete(p);
		}
	}

	/**
	 * Renames (moves) a file or directory; an existing target is deleted first when replace.
	 */
	public static void rename(String from, String to, boolean replace) throws IOException {
		if (replace)
			delete(to, true);
		Files.move(Paths.get(from), Paths.get(to));
	}

	public static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return dot > sep ? fileName.substring(dot + 1) : "";
	}

	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}
}
