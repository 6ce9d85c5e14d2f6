package components.pelsavel.schedulers.tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import components.base.log.LogManager;
import components.base.version.UpdateRequest;
import components.core.interfaces.CommandEnum;
import components.pelsavel.TestAgent;
import components.pelsavel.backend.AgentBackendService;
import components.pelsavel.handler.ConfigHandler;
import components.pelsavel.interfaces.IAgentHandlers;
import components.pelsavel.schedulers.RegularyJobs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the RegularyJobs scheduler on an agent set up as Main does it. */
class RegularyJobsTest {

	@TempDir
	static Path dir;
	static ConfigHandler cfg;
	static IAgentHandlers agent;

	@BeforeAll
	static void startAgent() throws Exception {
		TestAgent test = new TestAgent(dir);
		cfg = test.config;
		agent = test.handlers;
	}

	private static List<String> names(Path folder) {
		String[] list = folder.toFile().list();
		Arrays.sort(list);
		return Arrays.asList(list);
	}

	/** a file (a folder if the name has no dot), 40 days old if asked */
	private static File file(File f, boolean old) throws Exception {
		f.getParentFile().mkdirs();
		if (!f.getName().contains("."))
			f.mkdir();
		else
			Files.write(f.toPath(), new byte[] { 1 });
		if (old)
			Files.setLastModifiedTime(f.toPath(), FileTime.fromMillis(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
		return f;
	}

	@Test
	void autoBackupUploadsArchivesToFileTargetAndKeepsNewest() throws Exception {
		Path target = dir.resolve("backuptarget");
		for (String n : new String[] { "agentDB_20200101_000000.tgz", "agentDB_20200102_000000.tgz",
				"agentConfig_20200101_000000.zip", "agentConfig_20200102_000000.zip" })
			file(target.resolve(n).toFile(), true);
		cfg.getBackupConfig().setBackupUncPath(target.toUri().toString());
		cfg.getBackupConfig().setBackupsToKeep(2);

		assertTrue(new AutoBackup(cfg.getAgentId()).runTask());

		List<String> files = names(target);
		assertEquals(4, files.size(), files.toString());
		assertEquals(Arrays.asList("agentConfig_20200102_000000.zip", "agentDB_20200102_000000.tgz"),
				Arrays.asList(files.get(0), files.get(2)));
		assertTrue(Files.size(target.resolve(files.get(1))) > 1000, "config archive");
		assertTrue(Files.size(target.resolve(files.get(3))) > 1000, "database archive");
		assertFalse(names(Paths.get(cfg.getSystemConfig().getTempPath())).toString().contains("backupdata"), "temporary data removed");
	}

	private static List<Integer> ids(String table, String idColumn) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		try (ResultSet rs = agent.getStoreHandler().getStore().getResultSet("select " + idColumn + " from " + table, false)) {
			while (rs.next())
				ids.add(rs.getInt(1));
			rs.getStatement().close();
		}
		return ids;
	}

	@Test
	void garbageCollectorRemovesOldHistoryAndFiles() throws Exception {
		cfg.getSystemConfig().setHistoryDays(30);
		String[][] tables = { { "counters", "counterId", "counterCheckDate" }, { "tonerlevels", "tonerLevelId", "tonerLevelCheckDate" },
				{ "alerts", "alertId", "alertRealTime" }, { "objectchanges", "changeId", "recordTimestamp" } };
		for (String[] t : tables)
			for (String row : new String[] { "9001, '2000-01-01 10:00:00'", "9002, CURRENT_TIMESTAMP" })
				agent.getStoreHandler().getStore().execStatement(String.format("insert into %s (%s, %s) values (%s)", t[0], t[1], t[2], row));
		String log = cfg.getSystemConfig().getLogFilesPath(), scans = cfg.getSystemConfig().getDeviceListsPath();
		File[] removed = { file(new File(log, "scanlog_1.txt"), true), file(new File(log, "scService.log"), true),
				file(new File(log, "agentlog.1.2.lck"), false), file(new File(scans, "netscan_1.xml"), true),
				file(new File(cfg.getSystemConfig().getBaseDataPath(), "db_2000"), true) };
		File[] kept = { file(new File(log, "scanlog_2.txt"), false), file(new File(scans, "netscan_2.xml"), false),
				file(new File(cfg.getSystemConfig().getBaseDataPath(), "db_2001"), false) };

		// started by the job scheduler
		RegularyJobs jobs = new RegularyJobs(LogManager.logger.getLog());
		RegularyJobs.updateCheck.setEnabled(false);
		RegularyJobs.updateReCheck.setEnabled(false);
		RegularyJobs.autoBackup.setEnabled(false);
		RegularyJobs.garbageCollector.getTaskIntervalConfig().runAtStart = true;
		jobs.start();
		try {
			for (int i = 0; i < 300 && RegularyJobs.garbageCollector.getLastRun() == null; i++)
				Thread.sleep(100);
		} finally {
			jobs.stop(true);
		}
		assertNotNull(RegularyJobs.garbageCollector.getLastRun());

		for (String[] t : tables)
			assertEquals(Arrays.asList(9002), ids(t[0], t[1]), t[0] + ": only the recent row is left");
		for (File f : removed)
			assertFalse(f.exists(), f.getName());
		for (File f : kept)
			assertTrue(f.exists(), f.getName());
	}

	@Test
	void updateCheckDownloadsJreUpdateAndKeyRequestIsRefused() throws Exception {
		// update server: no model update, a newer JRE package, an agent update without support; keys refused
		java.io.ByteArrayOutputStream jre = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(jre)) {
			for (String[] e : new String[][] { { "version.nfo", "version.product=jre\nversion.number=17.0.99\nversion.buildno=3" },
					{ "jre/release", "x" }, { "updater.jar", "x" } }) {
				zip.putNextEntry(new ZipEntry(e[0]));
				zip.write(e[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		List<String> requests = new ArrayList<String>();
		boolean[] jreAvailable = { true };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			UpdateRequest r = UpdateRequest.fromBase64(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			requests.add(path + " " + r.productType + " " + r.updateVersion);
			byte[] body;
			int code = 200;
			if (path.endsWith("getVersion")) {
				ex.getResponseHeaders().add("Success", "true");
				body = jre.toByteArray();
			} else {
				r.success = !path.endsWith("getKeyUpdate");
				r.resultMessage = r.success ? "" : "License key request refused";
				code = r.success ? 200 : 500;
				r.updateAvailable = path.contains("/pelsavel/") || path.contains("/jre/") && jreAvailable[0];
				r.updateUseable = path.contains("/jre/");
				r.updateVersion = path.contains("/jre/") ? "17.0.99" : "9.0.0";
				r.updateBuildno = "3";
				r.updateReleaseDate = new java.util.Date();
				r.updateFileName = "update.zip";
				body = r.toBase64().getBytes(StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(code, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update/";
		cfg.getUpdateConfig().setModelUpdateUrl(url + "model");
		cfg.getUpdateConfig().setJREUpdateUrl(url + "jre");
		cfg.getUpdateConfig().setPelsaVelUpdateUrl(url + "pelsavel");
		cfg.getUpdateConfig().setKeyUpdateUrl(url + "key");
		AgentBackendService backend = AgentBackendService.getInstance();
		try {
			assertTrue(new UpdateCheck(cfg.getAgentId()).runTask());
			for (int i = 0; i < 50 && backend.runUpdate == null; i++)
				Thread.sleep(100);
			assertEquals("jre", backend.updateType, requests.toString());
			assertEquals("17.0.99", backend.updateVersion);
			assertTrue(new File(backend.runUpdate, "jre/release").isFile() && new File(backend.runUpdate, "updater.jar").isFile());
			assertTrue(requests.contains("/update/jre/checkVersion 98 " + System.getProperty("java.version")), requests.toString());
			assertNotNull(cfg.getTasksRunned().getLastUpdateCheck());
			requests.clear();
			assertTrue(new UpdateReCheck(cfg.getAgentId()).runTask());
			assertTrue(requests.isEmpty(), "no re-check within 20 hours of the last check");

			// the agent check names the running version; an agent update without support contract is not downloaded
			jreAvailable[0] = false;
			requests.clear();
			assertTrue(new UpdateCheck(cfg.getAgentId()).runTask());
			assertTrue(requests.contains("/update/pelsavel/checkVersion 7 " + TestAgent.VERSION), requests.toString());
			assertFalse(requests.toString().contains("getVersion"), requests.toString());

			// the licence server refuses the key request: no key is added
			Exception e = assertThrows(Exception.class, () -> agent.getCommandHandler().runCmd(CommandEnum.KeyUpdate, null, null, null, false));
			assertTrue(e.getMessage().contains("License key request refused"), e.getMessage());
			assertFalse(agent.getLicenseHandler().getAgentLicenses().getLicenses().iterator().hasNext());
			assertFalse(agent.getLicenseHandler().hasLicense());
		} finally {
			server.stop(0);
		}
	}
}
