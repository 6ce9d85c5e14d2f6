package components.pelsavel;

import static org.junit.jupiter.api.Assertions.*;

import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;
import components.core.netscan.ScanSettings;
import components.pelsavel.handler.ConfigHandler;
import components.pelsavel.handler.StoreHandler;
import components.pelsavel.interfaces.IStoreHandler;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start-up parts of the agent: default configs, the store and the licence check */
class AgentStoreConfigTest {
	@TempDir
	static Path dir;
	static TestAgent agent;

	@BeforeAll
	static void setUp() throws Exception {
		agent = new TestAgent(dir);
	}

	@Test
	void emptyFolderGetsTheDefaultConfigs(@TempDir Path empty) throws Exception {
		ConfigHandler config = ConfigHandler.getNewInstance(empty.toString(), null);
		config.init();
		config.loadConfig();
		for (String name : new String[] { "systemConfig", "agentConfig", "networkConfig", "databaseConfig", "mibConfig", "snmpConfig",
				"trackingConfig", "notificationConfig", "amqSyncConfig", "updateConfig", "backupConfig", "preferredBrands", "tasksRunned" })
			assertTrue(Files.isRegularFile(empty.resolve("config/" + name + ".xml")), name);
		assertEquals(config.getAgentId(), ConfigHandler.getNewInstance(empty.toString(), null).getAgentId(), "the agent id is kept");
	}

	@Test
	void devicePersistedIsReadBackByANewStoreHandler() throws Exception {
		NetworkDevice device = new NetworkDevice(agent.config.getAgentId());
		device.deviceType = DeviceTypes.Printer.getValue();
		device.name = "BRN30055C1D2E3F";
		device.initPrintDevice();
		Toner toner = new Toner();
		toner.tonerDescription = "Black Toner TN-3430";
		device.printDevice.toners.add(toner);
		PrintCounter counter = new PrintCounter();
		counter.lifeCount = 4711;
		device.printDevice.counters.add(counter);
		agent.handlers.getStoreHandler().persistDeviceFull(device);

		IStoreHandler store = StoreHandler.getNewInstance(agent.config.getAgentId(), null, agent.config.getDatabaseConfig());
		DeviceList devices = new DeviceList();
		store.getStore().loadDevices(devices);
		store.close();
		NetworkDevice loaded = devices.stream().filter(d -> d.deviceId.equals(device.deviceId)).findFirst().orElseThrow();
		assertEquals("BRN30055C1D2E3F", loaded.name);
		assertEquals("Black Toner TN-3430", loaded.printDevice.toners.get(0).tonerDescription);
		assertEquals(4711, loaded.printDevice.counters.get(0).lifeCount);
	}

	@Test
	void noLicenceKeyNoDeviceLicence() throws Exception {
		NetworkDevice device = new NetworkDevice(agent.config.getAgentId());
		device.deviceType = DeviceTypes.Printer.getValue();
		device.macAddress = "00:11:22:AA:00:99";
		device.initPrintDevice();
		assertEquals(3, agent.handlers.getDeviceHandler().handleFoundDevice(device, true, new ScanSettings()), "added managed without licence");
		assertFalse(device.hasLicense);
		assertFalse(agent.handlers.getLicenseHandler().hasLicense());
		assertThrows(Exception.class, () -> agent.handlers.getLicenseHandler().addLicenseKey("bm8ga2V5"));
	}
}
