package components.base.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Zips the content of dir (entries relative to dir).
	 */
	public static void zipDir(String archive, String dir) throws IOException {
		zipDir(archive, dir, true);
	}

	/**
	 * Zips the content of dir (entries relative to dir), deflated when compressed, else stored
	 * without compression.
	 */
	public static void zipDir(String archive, String dir, boolean compressed) throws IOException {
		zip(archive, Paths.get(dir), Paths.get(dir), compressed);
	}

	/**
	 * Zips the directory baseDir/dirName with entries "dirName/...".
	 */
	public static void zipDir(String archive, String baseDir, String dirName) throws IOException {
		zip(archive, Paths.get(baseDir), Paths.get(baseDir, dirName), true);
	}

	private static void zip(String archive, Path base, Path dir, boolean compressed) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
				Stream<Path> walk = Files.walk(dir)) {
			zip.setLevel(compressed ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);
			for (Path p : (Iterable<Path>) walk::iterator) {
				if (p.equals(dir) && Files.isDirectory(p))
					continue;
				String name = base.relativize(p).toString().replace('\\', '/');
				if (Files.isDirectory(p)) {
					zip.putNextEntry(new ZipEntry(name + "/"));
				} else {
					zip.putNextEntry(new ZipEntry(name));
					Files.copy(p, zip);
				}
				zip.closeEntry();
			}
		}
	}

	/**
	 * Extracts the archive into dir, replacing existing files; keepTime gives the files the times of
	 * their entries.
	 */
	public static void unzipArchive(String archive, String dir, boolean keepTime) throws IOException {
		Path target = Paths.get(dir).toAbsolutePath().normalize();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				Path p = target.resolve(entry.getName()).normalize();
				if (!p.startsWith(target))
					throw new IOException("Archive entry outside of the target directory: " + entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(p);
				} else {
					Files.createDirectories(p.getParent());
					Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
					if (keepTime && entry.getLastModifiedTime() != null)
						Files.setLastModifiedTime(p, entry.getLastModifiedTime());
				}
			}
		}
	}
}
