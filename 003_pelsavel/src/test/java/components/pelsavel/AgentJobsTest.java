package components.pelsavel;

import static org.junit.jupiter.api.Assertions.*;

import components.common.contacts.Contact;
import components.common.objectchanges.ObjectChangesList;
import components.common.tplRenderer.RenderType;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceTypes;
import components.core.device.tickets.ManualTicket;
import components.pelsavel.backend.AgentBackendService;
import components.pelsavel.handler.ChangeHandler;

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

/** Jobs 15, 17 and 18 through the config, notification and login code of an agent in a temp folder */
class AgentJobsTest {
	@TempDir
	static Path dir;
	static TestAgent agent;

	@BeforeAll
	static void setUp() throws Exception {
		agent = new TestAgent(dir);
	}

	/** the ticket of a device goes to the ticket recipients of its manager group, with the alert list attached */
	@Test
	void ticketMailReachesTheSmtpServer() throws Exception {
		Location site = new Location();
		site.contactId = "L1";
		site.company = "ACME Ltd";
		agent.handlers.getContactHandler().getLocations().add(site);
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
		device.contactId = "L1";
		device.initPrintDevice();
		device.printDevice.console.displayLines.add("Tray 2 jam");
		agent.handlers.getDeviceHandler().addDevice(device);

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
		agent.config.getBackupConfig().setBackupDatabase(false);
		String temp = agent.config.getSystemConfig().getTempPath();
		String archive = agent.config.createConfigExport(temp, "set.scp", true, true, true, true, true, true, true, true, true, true, true, true, true, true, true);
		agent.config.getTrackingConfig().setTrackCovers(false);
		agent.config.getBackupConfig().setBackupDatabase(true);

		assertEquals("", agent.config.loadConfigExport(temp, archive));
		assertTrue(agent.config.getTrackingConfig().isTrackCovers());
		assertFalse(agent.config.getBackupConfig().isBackupDatabase());
		assertFalse(new File(archive).exists(), "the imported set is removed");
		ObjectChangesList changes = ChangeHandler.getNewInstance(agent.config.getAgentId()).getObjectChanges();
		assertTrue(changes.hasChange(null, "TrackingConfig"));
		assertTrue(changes.hasChange(null, "BackupConfig"));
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
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		agent.config.getNetworkConfig().setServerPort(port);
		AgentBackendService backend = AgentBackendService.getInstance();
		backend.initServer();
		backend.startServer();
		try {
			assertEquals(302, status(port, "@admin:admin"), "admin login reaches the servlet");
			assertEquals(403, status(port, "@admin:wrong"));
			assertEquals(401, status(port, "@nobody:admin"));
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

	private static int status(int port, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/network/getScanLog").openConnection();
		c.setInstanceFollowRedirects(false);
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		return c.getResponseCode();
	}
}
