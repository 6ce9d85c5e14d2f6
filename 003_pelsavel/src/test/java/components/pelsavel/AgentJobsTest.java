package components.pelsavel;

import static org.junit.jupiter.api.Assertions.*;

import components.base.branding.Branding;
import components.base.utils.ZipUtils;
import components.common.configuration.DatabaseConfig;
import components.common.contacts.Contact;
import components.common.objectchanges.ObjectChangesList;
import components.common.tplRenderer.RenderType;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;
import components.core.device.tickets.ManualTicket;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.ScanSettings;
import components.pelsavel.backend.AgentBackendService;
import components.pelsavel.handler.ChangeHandler;
import components.pelsavel.handler.StoreHandler;
import components.pelsavel.interfaces.IStoreHandler;
import components.pelsavel.manager.ScheduleManager;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15, 17 and 18 through the config, notification and backend code of an agent in a temp folder */
class AgentJobsTest {
	@TempDir
	static Path dir;
	static TestAgent agent;

	@BeforeAll
	static void setUp() throws Exception {
		agent = new TestAgent(dir);
	}

	/** the ticket of a scanned device goes to the ticket recipients of its manager group, with the agent's location and the alert list */
	@Test
	void ticketMailReachesTheSmtpServer() throws Exception {
		Location site = agent.handlers.getContactHandler().getLocations().get(0);
		site.street = "Harbour Road 7";
		site.city = "Kiel";
		RecipientGroup group = new RecipientGroup();
		group.groupId = "G1";
		group.groupName = "Service Team";
		Contact tech = new Contact();
		tech.name1 = "Tom Tech";
		tech.mail = "tom@service.test";
		group.recipientsTicket.add(tech);
		agent.handlers.getContactHandler().getRecipientGroups().add(group);
		NetworkDevice device = new NetworkDevice(agent.config.getAgentId());
		device.deviceType = DeviceTypes.Printer.getValue();
		device.name = "NPI1A2B3C";
		device.macAddress = "00:11:22:33:44:55";
		device.initPrintDevice();
		device.printDevice.console.displayLines.add("Tray 2 jam");
		agent.handlers.getDeviceHandler().handleFoundDevice(device, true, new ScanSettings(agent.config.getNetworkConfig()));

		try (ServerSocket server = new ServerSocket(0)) {
			agent.config.getSmtpConfig().setSmtpHost("127.0.0.1");
			agent.config.getSmtpConfig().setSmtpPort(server.getLocalPort());
			agent.config.getSmtpConfig().setSenderAddress("agent@pelsavel.test");
			StringBuilder mail = new StringBuilder();
			Thread sink = new Thread(() -> receive(server, mail));
			sink.start();
			ManualTicket ticket = new ManualTicket();
			ticket.ticketId = "T-1";
			ticket.deviceId = device.deviceId;
			ticket.description = "Paper jam in tray 2";
			agent.handlers.getNotificationHandler().sendManualTicket(ticket);
			sink.join(10000);
			assertTrue(mail.toString().contains("RCPT TO:<tom@service.test>"), mail.toString());
			assertTrue(mail.toString().contains("Paper jam in tray 2"));
			assertTrue(mail.toString().contains("Tray 2 jam"));
			assertTrue(mail.toString().contains("Harbour Road 7") && mail.toString().contains("Kiel"), "agent location's address");
			assertTrue(mail.toString().contains("filename=Alert_"), "alert list attached");
		}
		// the thin agent builds the tray-level notification into the notification folder (send=false as the injector calls it)
		agent.config.getNotificationConfig().setDoTrayLevelNotification(true);
		InputTray tray = new InputTray();
		tray.trayDesc = "Tray 1";
		tray.trayPercentLevel = 10;
		device.printDevice.inputTrays.add(tray);
		agent.handlers.getNotificationHandler().buildTrayLevelNotifications(false);
		try (var files = Files.list(Path.of(agent.config.getSystemConfig().getNotificationPath()))) {
			assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("TrayLevel_")));
		}
	}

	/** a one-mail SMTP server: records the client's lines */
	private static void receive(ServerSocket server, StringBuilder mail) {
		try (Socket s = server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
			out.write("220 sink\r\n");
			out.flush();
			boolean data = false;
			for (String line; (line = in.readLine()) != null;) {
				mail.append(line).append('\n');
				if (data && !line.equals("."))
					continue;
				String reply = data ? "250 queued" : line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
				data = line.startsWith("DATA");
				out.write(reply + "\r\n");
				out.flush();
				if (line.startsWith("QUIT"))
					break;
			}
		} catch (IOException e) {
			mail.append(e);
		}
	}

	/** a config set restores the exported settings; the setters record the changes for the upstream sync */
	@Test
	void configSetExportImportRoundTrip() throws Exception {
		agent.config.getSyncConfig().setDealerNo("D1");
		agent.config.getSyncConfig().setMasterAgentId("M1");
		agent.config.getTrackingConfig().setTrackCovers(true);
		agent.config.getTrackingConfig().getStatusIntervalConfig().interval = 25;
		agent.config.getBackupConfig().setBackupDatabase(false);
		String temp = agent.config.getSystemConfig().getTempPath();
		String archive = agent.config.createConfigExport(temp, "set.scp", true, true, true, true, true, true, true, true, true, true, true, true, true, true, true);
		agent.config.getTrackingConfig().setTrackCovers(false);
		agent.config.getTrackingConfig().getStatusIntervalConfig().interval = 35;
		agent.config.getBackupConfig().setBackupDatabase(true);

		assertEquals("", agent.config.loadConfigExport(temp, archive));
		assertTrue(agent.config.getTrackingConfig().isTrackCovers());
		assertFalse(agent.config.getBackupConfig().isBackupDatabase());
		assertFalse(new File(archive).exists(), "the imported set is removed");
		ObjectChangesList changes = ChangeHandler.getNewInstance(agent.config.getAgentId()).getObjectChanges();
		assertTrue(changes.hasChange(null, "TrackingConfig"));
		assertTrue(changes.hasChange(null, "BackupConfig"));
		assertTrue(changes.hasChange(null, "statusIntervalConfig"), "interval settings are tracked too");
	}

	/** a loaded branding set replaces the one loaded before it */
	@Test
	void secondBrandingSetReplacesTheFirst() throws Exception {
		String temp = agent.config.getSystemConfig().getTempPath();
		try {
			for (String brand : new String[] { "V5Brand", "V5Second" }) {
				Path set = Files.createTempDirectory(Path.of(temp), "brand");
				Files.writeString(set.resolve("brand.nfo"), "brand=" + brand + "\n");
				ZipUtils.zipDir(temp + "/brand.zip", set.toString());
				agent.config.loadBrandingSet(temp, temp + "/brand.zip");
			}
			assertEquals("brand=V5Second\n", Files.readString(Path.of(Branding.brandFile)));
			assertEquals("V5Second", Branding.brand);
		} finally {
			Files.deleteIfExists(Path.of(Branding.brandFile));
			Files.deleteIfExists(Path.of(Branding.brandFile).getParent());
			Branding.reloadBranding();
		}
	}

	/** an exported template set loaded back puts its custom templates in place of the templates */
	@Test
	void templateExportLoadsBackIntoTheTemplates() throws Exception {
		String temp = agent.config.getSystemConfig().getTempPath();
		Path custom = Path.of(agent.config.getSystemConfig().getCustomTplPath(), "Custom.html");
		Files.createDirectories(custom.getParent());
		Files.writeString(custom, "custom ticket");
		agent.config.exportTemplates(temp, "templates.zip");
		Files.delete(custom);

		agent.config.loadTemplates(temp, temp + "/templates.zip");
		assertEquals("custom ticket", Files.readString(custom));
		assertEquals("custom ticket", Files.readString(Path.of(agent.config.getSystemConfig().getTemplatePath(), "Custom.html")));
	}

	/** the data export of another agent's store is copied into this agent's store */
	@Test
	void dataExportOfAnotherAgentIsLoaded(@TempDir Path other) throws Exception {
		DatabaseConfig otherDb = new DatabaseConfig(agent.config.getDatabaseConfig().getStoreConfig().catalog, other.toString(),
				agent.config.getSystemConfig().getDdlPath(), agent.config.getSystemConfig().getLogFilesPath());
		IStoreHandler otherStore = StoreHandler.getNewInstance("other-agent", null, otherDb);
		NetworkDevice device = new NetworkDevice("other-agent");
		device.deviceId = "other-1";
		device.name = "KM0A1B2C";
		device.initPrintDevice();
		otherStore.persistDeviceFull(device);
		otherStore.close();
		String temp = agent.config.getSystemConfig().getTempPath();
		ZipUtils.zipDir(temp + "/data.zip", other.toString());

		ScheduleManager.initInstance();
		agent.config.loadDataExport(temp, temp + "/data.zip");
		DeviceList devices = new DeviceList();
		agent.handlers.getStoreHandler().getStore().loadDevices(devices);
		assertTrue(devices.stream().anyMatch(d -> "KM0A1B2C".equals(d.name)), devices.toString());
	}

	/** the exported CSV imports into the same ranges; a file without the template's header is refused */
	@Test
	void ipRangeListCsvRoundTrip() throws Exception {
		String csv = "IP Range Start;IP Range End\n10.1.1.1;10.1.1.9\n10.2.0.1;10.2.0.20\n";
		agent.config.importIpRangeList(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), "ranges.csv", null);
		assertEquals(2, agent.config.getNetworkConfig().getIpRanges().size());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		agent.config.exportIpRangeList(out, null, "ranges", RenderType.csv, null);
		assertEquals(csv, out.toString(StandardCharsets.UTF_8).replace("\r", ""));
		assertThrows(Exception.class, () -> agent.config.importIpRangeList(new ByteArrayInputStream("From;To\n".getBytes()), "x.csv", null));
		assertEquals(2, agent.config.getNetworkConfig().getIpRanges().size());
	}

	/** BASIC auth against the client's logins; -nologin still needs a known login but skips its password */
	@Test
	void backendLoginAcceptsAndRefuses() throws Exception {
		int port = startBackend();
		AgentBackendService backend = AgentBackendService.getInstance();
		try {
			assertEquals(302, status(port, "@admin:admin"), "admin login reaches the servlet");
			assertEquals(403, status(port, "@admin:wrong"));
			assertEquals(401, status(port, "@nobody:admin"));
			assertEquals(401, status(port, "admin:admin"), "a user name without client@ is no login");
			assertEquals(401, status(port, null));
			backend.backendLogin.setNoLogin(true);
			backend.restartServer();
			assertEquals(302, status(port, "@admin:wrong"));
			assertEquals(401, status(port, "@nobody:admin"));
		} finally {
			backend.backendLogin.setNoLogin(false);
			backend.stopServer();
		}
	}

	/** a static interface setting without gateway and DNS server is refused with the code's own message */
	@Test
	void configInterfaceRefusesIncompleteStaticSetting() throws Exception {
		int port = startBackend();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/network/configInterface").openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("@admin:admin".getBytes(StandardCharsets.UTF_8)));
			c.getOutputStream().write("{\"useDHCP\":false,\"ipAddress\":\"127.0.0.50\",\"netMask\":\"255.0.0.0\"}".getBytes(StandardCharsets.UTF_8));
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(answer.contains("\"success\":false"), answer);
			assertTrue(answer.contains(ThreadLocalizer.getRestLocalizer().invalidInterfaceParameteres), answer);
			assertTrue(agent.config.getNetworkConfig().isUseDHCP(), "the setting is not taken");
		} finally {
			AgentBackendService.getInstance().stopServer();
		}
	}

	private static int startBackend() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		agent.config.getNetworkConfig().setServerPort(port);
		AgentBackendService backend = AgentBackendService.getInstance();
		backend.initServer();
		backend.startServer();
		return port;
	}

	private static int status(int port, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/network/getScanLog").openConnection();
		c.setInstanceFollowRedirects(false);
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		return c.getResponseCode();
	}
}
