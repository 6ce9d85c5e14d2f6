package components.core.configuration;

import static org.junit.jupiter.api.Assertions.*;

import components.core.TestAgent;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.DeviceTypes;
import components.snmp.SnmpVersionEnum;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreConfigTest {

	@TempDir
	Path dir;

	@Test
	void trackingBuildsUpdateOptionsForTheDevice() throws Exception {
		TrackingConfig tracking = TestAgent.init().getTrackingConfig();
		NetworkDevice d = new NetworkDevice(TestAgent.ID);
		d.deviceType = DeviceTypes.Printer.getValue();
		d.initPrintDevice();

		DeviceUpdateOptions status = tracking.getStatusUpdateOptions(d);
		assertTrue(status.status && status.console && status.inputtrayLevels && status.alerts);
		assertFalse(status.tonerLevels || status.counters || status.toners);
		DeviceUpdateOptions data = tracking.getDataUpdateOptions(d);
		assertTrue(data.tonerLevels && data.counters && data.alerts);
		assertFalse(data.status || data.inputtrayLevels || data.toners);

		// a held toner change makes the status round read levels and counters too,
		// a toner with a colorant but no colour yet is read again by the data round
		Toner t = new Toner(d);
		t.possibleChangeLifecount = 100;
		t.colorIndex = 1;
		d.printDevice.toners.add(t);
		status = tracking.getStatusUpdateOptions(d);
		assertTrue(status.tonerLevels && status.counters);
		assertTrue(tracking.getDataUpdateOptions(d).toners);

		// a new device has its MAC checked only when one is known; switched off tracking is left out
		tracking.setTrackCounters(false);
		try {
			assertFalse(tracking.getNewDeviceOptions(d).validateMac);
			d.macAddress = "00:11:22:AA:00:01";
			DeviceUpdateOptions added = tracking.getNewDeviceOptions(d);
			assertTrue(added.validateMac && added.type && added.toners && added.tonerLevels);
			assertFalse(added.counters);
		} finally {
			tracking.setTrackCounters(true);
		}
	}

	@Test
	void snmpV3PasswordsAreStoredEncrypted() throws Exception {
		SnmpConfig config = new SnmpConfig();
		SnmpSetting v3 = new SnmpSetting();
		v3.setVersion(SnmpVersionEnum.V3.getValue());
		v3.setUserName("tester");
		v3.setAuthPassword("authpass123");
		v3.setPrivPassword("privpass123");
		config.add(v3);
		config.save(dir.toString(), true, false);

		String xml = Files.readString(dir.resolve("snmpConfig.xml"));
		assertFalse(xml.contains("authpass123") || xml.contains("privpass123"), xml);
		assertEquals("authpass123", v3.getAuthPassword(), "the config in use keeps the plain password");

		SnmpConfig loaded = new SnmpConfig();
		loaded.snmpSettings.clear();
		assertTrue(loaded.load(dir.toString()));
		assertEquals("authpass123", loaded.getV3Setting().getAuthPassword());
		assertEquals("privpass123", loaded.getV3Setting().getPrivPassword());
		assertEquals("tester", loaded.getV3Setting().getUserName());
	}
}
