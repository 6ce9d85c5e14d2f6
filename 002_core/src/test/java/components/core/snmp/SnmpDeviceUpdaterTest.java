package components.core.snmp;

import static org.junit.jupiter.api.Assertions.*;

import components.core.TestAgent;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.CounterTypes;
import components.core.manager.ConfigManager;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fetches a device's data from the stand-in printer 1 (127.0.0.2) the way scan and tracking do. */
class SnmpDeviceUpdaterTest {

	@BeforeAll
	static void agent() throws Exception {
		TestAgent.init();
	}

	static void update(NetworkDevice device) throws Exception {
		SnmpDeviceUpdater updater = new SnmpDeviceUpdater(SnmpCore.getNewInstance(false));
		updater.updateDevices(List.of(device), null, "test", 1);
		updater.waitFinished();
	}

	@Test
	void fetchesNewDeviceThenTrackingSkipsItWithoutLicence() throws Exception {
		NetworkDevice device = new NetworkDevice(TestAgent.ID);
		device.name = device.hostName = device.ipAddress = "127.0.0.2";
		device.deviceId = "d1";
		device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getNewDeviceOptions(device);
		update(device);

		assertTrue(device.isReachable);
		assertTrue(device.isPrinter());
		assertEquals("HP", device.manufacturer);
		assertEquals("00:11:22:AA:00:01", device.macAddress);
		assertEquals("JPBCS12345", device.printDevice.serialNo);
		assertEquals(4, device.printDevice.toners.size());
		Toner cyan = device.printDevice.toners.getByIndex(2);
		assertEquals(2200, cyan.tonerLevels.getMaxLevel().tonerLevel);
		assertEquals(20, cyan.tonerLevels.getMaxLevel().tonerPercentLevel);
		assertEquals(48213, device.printDevice.counters.getMaxCounter(CounterTypes.ReadOut).lifeCount);
		assertEquals(2, device.printDevice.inputTrays.size());

		// now a managed printer without a licence: the status tracking leaves it alone
		assertTrue(device.useLicense);
		assertFalse(device.hasLicense);
		assertTrue(NetworkDevice.setStatusUpdateOptions(device));
		device.isReachable = false;
		device.printDevice.inputTrays.clear();
		update(device);
		assertFalse(device.isReachable);
		assertTrue(device.printDevice.inputTrays.isEmpty());
	}
}
