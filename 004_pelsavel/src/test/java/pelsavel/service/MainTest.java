package pelsavel.service;

import static org.junit.jupiter.api.Assertions.*;

import components.base.log.ILogHandler;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.common.configuration.DatabaseConfig;
import components.pelsavel.store.AgentStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the service as a user does: Main in a child JVM, working folder target/dist (version.nfo, ddl, deviceDefs),
 * on a temp data folder, stopped by SIGTERM. Main's single-instance port UDP 25112 must be free (no other agent
 * running on this machine, else a start waits 5 minutes), and the machine needs a non-loopback network interface
 * (NetworkManager waits for one).
 */
class MainTest {

	@TempDir
	Path dir;

	private Path out;
	private int port;
	private Process running;

	@AfterEach
	void killLeftOver() {
		if (running != null)
			running.destroyForcibly();
	}

	/** starts Main on data; returns once "up and ready" is logged or the process has ended */
	private Process start(Path data) throws Exception {
		try (DatagramSocket s = new DatagramSocket(25112)) {
		} catch (Exception e) {
			fail("UDP 25112 (single-instance port) is in use: another agent runs on this machine");
		}
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		out = dir.resolve("out" + port + ".txt");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "pelsavel.service.Main", "-baseDataPath=" + data, "-forcePort=" + port, "-nologin")
				.directory(new File("target/dist")).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		running = p;
		for (long end = System.currentTimeMillis() + 120000; p.isAlive() && System.currentTimeMillis() < end; Thread.sleep(200))
			if (Files.readString(out).contains("\"up and ready!\""))
				break;
		return p;
	}

	/** SIGTERM (the shutdown hook stops the service); the child's whole output */
	private String stop(Process p) throws Exception {
		p.destroy();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return Files.readString(out);
	}

	/** rows of devicegroups in the agent database of data */
	private int groups(Path data) throws Exception {
		LogManager.logger = (ILogHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ILogHandler.class }, (o, m, a) -> m.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		AgentStore store = new AgentStore(new DatabaseConfig("AGENT", data + "/db", data + "/ddl", data + "/log").getStoreConfig(), "test");
		store.openDatabase(null);
		try (ResultSet rs = store.getResultSet("SELECT COUNT(*) FROM devicegroups", false)) {
			rs.next();
			return rs.getInt(1);
		} finally {
			store.getDataStore().shutdownDb();
			store.closeDatabase();
		}
	}

	@Test
	void startsServesAndStopsOnSigterm() throws Exception {
		Path data = dir.resolve("data");
		Process p = start(data);
		assertTrue(p.isAlive(), () -> out.toString());
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/network/getScanLog").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("@admin:any".getBytes()));
		assertEquals(302, c.getResponseCode(), "no scan log yet: the servlet asks to poll again");
		for (String f : new String[] { "config/systemConfig.xml", "config/databaseConfig.xml", "config/tasksRunned.xml", "db/hsql/db.script" })
			assertTrue(Files.exists(data.resolve(f)), f);
		String log = stop(p);
		assertTrue(log.contains("creating database schema") && log.contains("has finally stopped."), log);
	}

	@Test
	void startupMaintenance() throws Exception {
		Path data = dir.resolve("data");
		Files.createDirectories(data.resolve("ddl"));
		Files.writeString(data.resolve("ddl/agentOnce.sql"), "INSERT INTO devicegroups (groupId, groupName) VALUES ('once', 'agentOnce');\n");
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(data.resolve("configset.scp")))) {
			z.putNextEntry(new ZipEntry("configVersion.xml"));
			z.write("<configVersion><version>1</version></configVersion>".getBytes());
		}
		Files.writeString(data.resolve("customer.scu"), "COMPANY=Sidecar GmbH\nEMAIL=it@sidecar.example\nCONTACT=Erika Muster\n");
		String log = stop(start(data));
		// the one-shot script ran once and is gone; the sidecar config set and customer file were imported and removed
		assertEquals(1, groups(data), log);
		assertFalse(Files.exists(data.resolve("ddl/agentOnce.sql")));
		assertFalse(Files.exists(data.resolve("configset.scp")) || Files.exists(data.resolve("customer.scu")), log);
		assertTrue(Files.readString(data.resolve("config/Customer.json")).contains("Sidecar GmbH"));

		// a broken database stops the start and is recorded; the next start imports the copy put into dbRescue
		FileUtils.copy(data + "/db", dir + "/good", false);
		Files.writeString(data.resolve("db/hsql/db.script"), "NOT SQL\n", StandardOpenOption.APPEND);
		Process p = start(data);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
		assertTrue(Files.readString(data.resolve("config/tasksRunned.xml")).contains("<dbFail>true</dbFail>"));
		FileUtils.copy(dir + "/good", data + "/dbRescue", false);
		// db.data above 1 GB (sparse): the start also defragments the database
		try (RandomAccessFile f = new RandomAccessFile(data + "/db/hsql/db.data", "rw")) {
			f.setLength(1100L << 20);
		}
		log = stop(start(data));
		assertTrue(log.contains("up and ready") && log.contains("defragmenting database"), log);
		assertFalse(Files.exists(data.resolve("dbRescue")));
		assertTrue(Files.exists(data.resolve("db.rescued/hsql/db.script")));
		assertEquals(1, groups(data), log);
		assertTrue(Files.readString(data.resolve("config/tasksRunned.xml")).contains("<dbFail>false</dbFail>"));
	}
}
