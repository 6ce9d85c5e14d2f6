package components.pelsavel;

import static org.junit.jupiter.api.Assertions.*;

import components.base.log.LogManager;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.icon.DeviceIcon;
import components.core.handler.LogHandler;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanSettings;
import components.core.snmp.SnmpCore;
import components.core.snmp.injector.SnmpDataInjector;
import components.pelsavel.handler.ConfigHandler;
import components.pelsavel.manager.AgentManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Trap receiver, host discovery service, device icons over IPP and the SNMP data injector, on an agent set up as
 * Main does. Needs the stand-ins of .ci/run: printers (127.0.0.2), the SNMP emulator (127.0.0.9, stubs/emulator.conf)
 * and ippeveprinter on port 631.
 */
class NetworkServicesTest {

	@TempDir
	static Path base;
	static ConfigHandler cfg;

	@BeforeAll
	static void startAgent() throws Exception {
		cfg = new TestAgent(base).config;
		DeviceIcon.setDeviceIconsPath(cfg.getSystemConfig().getDeviceIconsPath());
		cfg.getSnmpConfig().setSnmpImplementation("v1");
		NetworkManager.initInstance();
		SnmpCore.initInstance(true);
	}

	@AfterAll
	static void stop() {
		NetworkManager.getInstance().stopTrapReceiver();
		NetworkManager.getInstance().stopHostService();
		SnmpDataInjector.emulatorIp = null;
		SnmpDataInjector.injectorEnabled = false;
		SnmpDataInjector.testDataHandling = null;
	}

	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	static ResponseEvent<UdpAddress> snmp(String address, String community, int type, VariableBinding... vbs) throws Exception {
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
			snmp.listen();
			CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress(address), new OctetString(community));
			target.setVersion(SnmpConstants.version2c);
			PDU pdu = new PDU();
			pdu.setType(type);
			for (VariableBinding vb : vbs)
				pdu.add(vb);
			return snmp.send(pdu, target);
		}
	}

	static NetworkDevice scan(String ip) throws Exception {
		ScanSettings settings = new ScanSettings();
		settings.ipRanges.add(new IpRange(ip, ip));
		NetworkManager.getInstance().scanForDevices(settings);
		for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(cfg.getAgentId()).getFoundPrintDevices().toArray(new NetworkDevice[0]))
			if (ip.equals(d.ipAddress))
				return d;
		return null;
	}

	@Test
	void trapReceiverLogsTrapsOfItsCommunityOnly() throws Exception {
		int port = freeUdpPort();
		cfg.getSnmpConfig().setTrapReceiverEnabled(true);
		cfg.getSnmpConfig().setTrapReceiverPort(port);
		NetworkManager.getInstance().startTrapReceiver();
		List<String> logged = new ArrayList<>();
		LogHandler.getHandler(LogManager.logger).logTrap.addHandler(new Handler() {
			public void publish(LogRecord r) { synchronized (logged) { logged.add(r.getMessage()); } }
			public void flush() { }
			public void close() { }
		});
		VariableBinding trapOid = new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.11.2.3.9.1"));
		VariableBinding text = new VariableBinding(new OID("1.3.6.1.2.1.43.18.1.1.8.1.1"), new OctetString("Toner low"));
		snmp("127.0.0.1/" + port, "wrong", PDU.TRAP, trapOid, text);
		snmp("127.0.0.1/" + port, "public", PDU.TRAP, trapOid, text);
		for (int i = 0; i < 50 && logged.size() < 2; i++)
			Thread.sleep(100);
		synchronized (logged) {
			assertEquals(2, logged.size(), logged.toString());
			assertTrue(logged.get(0).startsWith("Ignored TRAP") && logged.get(0).contains("'wrong'"), logged.get(0));
			assertTrue(logged.get(1).contains("1.3.6.1.2.1.43.18.1.1.8.1.1 = Toner low"), logged.get(1));
		}
	}

	@Test
	void hostServiceAnswersDiscover() throws Exception {
		int port = freeUdpPort();
		cfg.getNetworkConfig().setHostapdPort(port);
		NetworkManager.getInstance().startHostService();
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(3000);
			byte[] ask = "DISCOVER".getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), port));
			DatagramPacket answer = new DatagramPacket(new byte[512], 512);
			s.receive(answer);
			String[] fields = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).split(";");
			assertEquals(cfg.getAgentId(), fields[1]);
			assertEquals(cfg.getNetworkConfig().getIpAddress(), fields[3]);
			assertEquals(String.valueOf(cfg.getNetworkConfig().getServerPort()), fields[4]);
		}
	}

	@Test
	void scanFetchesDeviceIconOverIpp() throws Exception {
		NetworkDevice device = scan("127.0.0.2");
		assertNotNull(device, "stand-in printer 127.0.0.2 not found");
		Path icon = Path.of(cfg.getSystemConfig().getDeviceIconsPath(), "HP", "COLOR_LASERJET_CP4525.png");
		assertTrue(Files.exists(icon), "no icon from ippeveprinter on 127.0.0.2:631");
		assertEquals("\u0089PNG", new String(Files.readAllBytes(icon), 0, 4, StandardCharsets.ISO_8859_1));
		assertFalse(device.ippIconFailed);
		assertEquals("deviceicons/HP/COLOR_LASERJET_CP4525.png", DeviceIcon.getDeviceIcon(device, false));
		device.model = "Without Icon";
		assertEquals("deviceicons/GENERIC/printer2.png", DeviceIcon.getDeviceIcon(device, false));
	}

	@Test
	void injectorReplaysHistoryOfEmulatorIntoDevice() throws Exception {
		Path csv = base.resolve("history.csv");
		Files.writeString(csv, "Level Date;Check Date;Color;Supply;Serial No;Level;Max Level;Percent;Life Count;Mono Count;Color Count\n"
				+ "01.03.2026 08:00:00;01.03.2026 09:00:00;Black;Black Cartridge HP CF226A;K-1;3000;3100;96;1100;1100;0\n"
				+ "01.03.2026 10:00:00;01.03.2026 11:00:00;Schwarz;Black Cartridge HP CF226A;K-1;2000;3100;64;1500;1500;0\n");
		ResponseEvent<UdpAddress> set = snmp("127.0.0.9/161", "private", PDU.SET,
				new VariableBinding(new OID("1.3.6.1.3.1.1"), new OctetString(csv.toString())),
				new VariableBinding(new OID("1.3.6.1.3.1.3"), new OctetString("Level")));
		assertNotNull(set.getResponse(), "SNMP emulator on 127.0.0.9 does not answer");
		assertEquals(0, set.getResponse().getErrorStatus());
		List<String> added = new ArrayList<>();
		SnmpDataInjector.testDataHandling = d -> added.add(d.printDevice.counters.getMaxCounter().lifeCount + ":"
				+ d.printDevice.toners.getByIndex(1).tonerLevels.getMaxLevel().tonerLevel);
		SnmpDataInjector.emulatorIp = "127.0.0.9";
		try {
			NetworkDevice device = scan("127.0.0.9");
			assertTrue(SnmpDataInjector.injectorEnabled);
			assertEquals(List.of("1100:3000", "1500:2000"), added);
			assertNotNull(device.deviceId);
			assertEquals("K-1", device.printDevice.toners.getByIndex(1).tonerSerialNo);
		} finally {
			SnmpDataInjector.emulatorIp = null;
			SnmpDataInjector.injectorEnabled = false;
			SnmpDataInjector.testDataHandling = null;
		}
	}
}
