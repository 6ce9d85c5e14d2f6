import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Stand-in for the maker's updater.jar inside an update package (stubs/update/package.sh builds it in):
 * java -jar updater.jar agent|jre UPDATEPATH INSTALLDIR, started by the agent after its stop, waits for the agent
 * to end and copies the package's files (all but updater.* and the package's version.nfo) over INSTALLDIR.
 */
public class Updater {
	public static void main(String[] args) throws Exception {
		Thread.sleep(3000);
		Path from = Paths.get(args[1]), to = Paths.get(args[2]);
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String rel = from.relativize(p).toString();
				if (rel.isEmpty() || rel.startsWith("updater.") || rel.equals("version.nfo"))
					continue;
				Path target = to.resolve(rel);
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				System.out.println(args[0] + " update: " + target);
			}
		}
	}
}
