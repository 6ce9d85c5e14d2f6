package components.base.utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Calls into the operating system.
 */
public class PlatformUtils {

	private static void run(File dir, String... cmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IOException(String.join(" ", cmd) + " failed: " + out.trim());
	}

	/**
	 * Writes the file system buffers to disk.
	 */
	public static void flushDisk() throws IOException, InterruptedException {
		if (RuntimeUtils.getInstance().isUnix())
			run(null, "sync");
	}

	public static void setMachineDate(Date date) throws IOException, InterruptedException {
		if (RuntimeUtils.getInstance().isWindows()) {
			run(null, "cmd", "/c", "date", new SimpleDateFormat("dd-MM-yyyy").format(date));
			run(null, "cmd", "/c", "time", new SimpleDateFormat("HH:mm:ss").format(date));
		} else {
			run(null, "date", "-s", "@" + (date.getTime() / 1000));
		}
	}

	/**
	 * Stops the installed service (systemd unit on Unix, Windows service) from its install folder.
	 */
	public static void stopService(String installDir, String serviceName) throws IOException, InterruptedException {
		if (RuntimeUtils.getInstance().isWindows())
			run(new File(installDir), "sc", "stop", serviceName);
		else
			run(new File(installDir), "systemctl", "stop", serviceName);
	}
}
