package components.base.utils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Facts and switches of the running program: versions of its packages, OS and Java, start
 * options. Switches without a start option come from system properties of the same name
 * (e.g. -DskipTrack=true, -DsnmpEmulatorIP=127.0.0.5).
 */
public class RuntimeUtils {

	/**
	 * Version information of a package (from its jar manifest, or set by the program).
	 */
	public static class PackageInfo {
		public String name;
		public String implementationTitle;
		public String implementationVersion;
		public String implementationVendor;
		public String specificationTitle;
		public String specificationVersion;
		public String specificationVendor;

		public PackageInfo(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name + ": " + implementationTitle + " " + implementationVersion + " (" + specificationTitle + " "
					+ specificationVersion + " " + specificationVendor + ")";
		}
	}

	private static RuntimeUtils instance;

	private final Map<String, PackageInfo> packages = new LinkedHashMap<String, PackageInfo>();

	public boolean nologin;
	public boolean branding;
	public boolean compactDbs;
	public boolean defragDbs;
	public boolean logCiphers;
	public boolean skipDefinitionCheck;
	public boolean useDevGUI = Boolean.getBoolean("useDevGUI");
	public boolean logRestRequests = Boolean.getBoolean("logRestRequests");
	public boolean logRestParams = Boolean.getBoolean("logRestParams");
	public boolean skipTrack = Boolean.getBoolean("skipTrack");
	public boolean skipSync = Boolean.getBoolean("skipSync");
	public String snmpImplementation = System.getProperty("snmpImplementation");
	public String snmpEmulatorIP = System.getProperty("snmpEmulatorIP");

	public String osName = System.getProperty("os.name");
	public String osVersion = System.getProperty("os.version");
	public String osArch = System.getProperty("os.arch");
	public String javaVendor = System.getProperty("java.vendor");
	public String javaVersion = System.getProperty("java.version");
	public String javaHome = System.getProperty("java.home");
	/** class file version of the runtime, e.g. "52.0" for Java 8, "61.0" for Java 17 */
	public String javaMajorVersion = System.getProperty("java.class.version");

	public static synchronized RuntimeUtils getInstance() {
		if (instance == null)
			instance = new RuntimeUtils();
		return instance;
	}

	/**
	 * Registers a program package; its manifest versions are read through its Version class.
	 */
	public synchronized void addPackage(String name) {
		PackageInfo info = new PackageInfo(name);
		try {
			Package p = Class.forName(name + ".Version").getPackage();
			info.implementationTitle = p.getImplementationTitle();
			info.implementationVersion = p.getImplementationVersion();
			info.implementationVendor = p.getImplementationVendor();
			info.specificationTitle = p.getSpecificationTitle();
			info.specificationVersion = p.getSpecificationVersion();
			info.specificationVendor = p.getSpecificationVendor();
		} catch (ClassNotFoundException e) {
			// no Version class: the versions are set by the program
		}
		packages.put(name, info);
	}

	public synchronized void addJavaPackage() {
		PackageInfo info = new PackageInfo("java");
		info.implementationTitle = System.getProperty("java.runtime.name");
		info.implementationVersion = javaVersion;
		info.implementationVendor = javaVendor;
		info.specificationTitle = System.getProperty("java.specification.name");
		info.specificationVersion = System.getProperty("java.specification.version");
		info.specificationVendor = System.getProperty("java.specification.vendor");
		packages.put(info.name, info);
	}

	public synchronized void addDBDriverPackage(String name, String version) {
		PackageInfo info = new PackageInfo(name);
		info.implementationTitle = name;
		info.implementationVersion = version;
		packages.put(name, info);
	}

	public synchronized PackageInfo getPackage(String name) {
		return packages.get(name);
	}

	public boolean isWindows() {
		return osName.toLowerCase().startsWith("windows");
	}

	public boolean isUnix() {
		String os = osName.toLowerCase();
		return os.contains("nux") || os.contains("nix") || os.contains("aix") || os.contains("mac") || os.contains("bsd");
	}

	public boolean isRaspberry() {
		if (!osName.toLowerCase().contains("linux"))
			return false;
		try {
			return new String(Files.readAllBytes(Paths.get("/proc/device-tree/model")), StandardCharsets.UTF_8)
					.contains("Raspberry");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Total, used and free space in MB of the working directory's file system.
	 */
	public int[] getDiskSpaceStats() {
		File f = new File(".").getAbsoluteFile();
		long total = f.getTotalSpace() / (1024 * 1024);
		long free = f.getUsableSpace() / (1024 * 1024);
		return new int[] { (int) total, (int) (total - free), (int) free };
	}

	public void logMemoryStats(Logger log) {
		Runtime rt = Runtime.getRuntime();
		long mb = 1024 * 1024;
		log.info(String.format("Memory: max %d MB, total %d MB, used %d MB, free %d MB, processors %d",
				rt.maxMemory() / mb, rt.totalMemory() / mb, (rt.totalMemory() - rt.freeMemory()) / mb,
				rt.freeMemory() / mb, rt.availableProcessors()));
	}

	public synchronized String printJVMParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("OS: ").append(osName).append(' ').append(osVersion).append(' ').append(osArch).append('\n');
		sb.append("Java: ").append(javaVendor).append(' ').append(javaVersion).append(" (class version ")
				.append(javaMajorVersion).append(") ").append(javaHome).append('\n');
		sb.append("JVM arguments: ").append(ManagementFactory.getRuntimeMXBean().getInputArguments()).append('\n');
		sb.append("Max memory: ").append(Runtime.getRuntime().maxMemory() / (1024 * 1024)).append(" MB\n");
		for (PackageInfo p : packages.values())
			sb.append(p).append('\n');
		return sb.toString();
	}

	public String printCmdLine() {
		return "Command line: " + ProcessHandle.current().info().commandLine().orElse(System.getProperty("sun.java.command"));
	}
}
