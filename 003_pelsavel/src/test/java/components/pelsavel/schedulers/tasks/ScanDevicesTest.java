package components.pelsavel.schedulers.tasks;

import static org.junit.jupiter.api.Assertions.*;

import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.manager.NetworkManager;
import components.core.snmp.SnmpCore;
import components.pelsavel.TestAgent;
import components.pelsavel.handler.ConfigHandler;
import components.pelsavel.interfaces.IAgentHandlers;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scheduled scan over the stand-in printers (127.0.0.2 and .3, started by .ci/run), started up as Main does. */
class ScanDevicesTest {

	@TempDir
	Path base;

	@Test
	void scanStoresThePrintersOfTheConfiguredRange() throws Exception {
		TestAgent test = new TestAgent(base);
		ConfigHandler cfg = test.config;
		IAgentHandlers agent = test.handlers;
		NetworkManager.initInstance();
		SnmpCore.initInstance(true);

		cfg.getNetworkConfig().getIpRanges().clear();
		cfg.getNetworkConfig().getIpRanges().add(new IpRange("127.0.0.1", "127.0.0.4"));
		cfg.getNetworkConfig().setIpScannerWaitTime(100);
		cfg.getSnmpConfig().setDisableDeviceIconFetch(true);
		// a managed device not scanned yet (type unknown) is scanned again first
		NetworkDevice unknown = new NetworkDevice(cfg.getAgentId());
		unknown.name = unknown.hostName = unknown.ipAddress = "127.0.0.3";
		agent.getDeviceHandler().addDevice(unknown);
		assertTrue(new ScanDevices(cfg.getAgentId()).runTask());

		// found printers are stored as managed devices, the known one once; without a licence key none has a licence
		agent.getDeviceHandler().initData();
		assertEquals(2, agent.getDeviceHandler().getManagedDevices().count());
		for (NetworkDevice d : agent.getDeviceHandler().getManagedDevices()) {
			assertTrue(d.isPrinter(), d.ipAddress);
			assertFalse(d.hasLicense, d.ipAddress);
		}
		assertEquals("127.0.0.2", agent.getDeviceHandler().getDeviceByMac("00:11:22:AA:00:01").ipAddress);
		assertEquals("30:05:5C:1D:2E:3F", agent.getDeviceHandler().getDeviceById(unknown.deviceId).macAddress);
	}
}
