package components.core.manager;

import static org.junit.jupiter.api.Assertions.*;

import components.common.net.Network;
import components.core.TestAgent;
import components.core.configuration.NetworkConfig;
import components.core.configuration.TrackingConfig;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.enums.TrackingWarningFlags;
import components.core.snmp.LoggedUnknownHostException;

import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagerTest {

	@BeforeAll
	static void agent() throws Exception {
		TestAgent.init();
	}

	@Test
	void locksBelongToTheirHolderAndShutdownStopsConfigSaving() throws Exception {
		LockManager locks = LockManager.getInstance();
		locks.getScanLock();
		locks.getUpstreamTaskLock();
		try {
			// another thread (a second scan, a tracking round) sees both held and cannot free them
			CompletableFuture.runAsync(() -> {
				assertFalse(locks.tryScanLock());
				locks.freeScanLock();
				locks.freeUpstreamTaskLock();
			}).get();
			assertTrue(locks.isScanLocked());
			assertTrue(locks.isUpstreamTaskLocked());
		} finally {
			locks.freeScanLock();
			locks.freeUpstreamTaskLock();
		}
		assertFalse(locks.isScanLocked());
		assertFalse(locks.isUpstreamTaskLocked());

		locks.getShutDownLock();
		try {
			Exception e = assertThrows(Exception.class, () -> new TrackingConfig().save(ConfigManager.getCurrentConfig().getConfigPath(), true, false));
			assertTrue(e.getMessage().contains("shutting down"));
		} finally {
			locks.shutDownLock.unlock();
		}
	}

	@Test
	void ipRangesComeFromTheHostNetworksAndKeepUserRanges() throws Exception {
		NetworkManager nm = NetworkManager.getInstance();
		NetworkConfig net = ConfigManager.getCurrentConfig().getNetworkConfig();
		assertFalse(nm.getIPV4Networks().isEmpty());
		assertHostRanges(nm, net);
		assertNull(nm.getIPNetwork("127.0.0.2"), "loopback is no scan network");

		IpRange user = new IpRange("127.0.0.1", "127.0.0.5");
		net.getIpRanges().clear();
		net.getIpRanges().add(user);
		net.fillIpRanges(false);
		assertEquals(1, net.getIpRanges().size());
		net.fillIpRanges(true);
		assertNull(net.getIpRanges().getByRange(user));
		assertHostRanges(nm, net);
	}

	static void assertHostRanges(NetworkManager nm, NetworkConfig net) throws Exception {
		for (Network n : nm.getIPV4Networks()) {
			InetAddress own = InetAddress.getByName(n.network.getAddress());
			assertTrue(nm.getIPNetwork(own).network.contains(own));
			assertNotNull(net.getIpRanges().getByRange(new IpRange(n.network.getLowAddress(), n.network.getHighAddress())));
		}
	}

	@Test
	void unresolvableDeviceIsMarkedUntilItResolvesAgain() throws Exception {
		NetworkDevice d = new NetworkDevice(TestAgent.ID);
		d.name = d.hostName = "no-such-printer.invalid";
		assertThrows(LoggedUnknownHostException.class, () -> NetworkManager.getInstance().getUpdatedIp(d));
		assertTrue((d.trackingWarningFlags & TrackingWarningFlags.IPResolv.getValue()) != 0);
		assertFalse(d.isReachable);

		d.name = d.ipAddress = "127.0.0.3";
		assertEquals("127.0.0.3", NetworkManager.getInstance().getUpdatedIp(d).getHostAddress());
		assertEquals(0, d.trackingWarningFlags & TrackingWarningFlags.IPResolv.getValue());

		// a device without a host name takes the address its name resolves to
		NetworkDevice moved = new NetworkDevice(TestAgent.ID);
		moved.name = "127.0.0.3";
		moved.ipAddress = "127.0.0.2";
		NetworkManager.getInstance().getUpdatedIp(moved);
		assertEquals("127.0.0.3", moved.ipAddress);
	}
}
