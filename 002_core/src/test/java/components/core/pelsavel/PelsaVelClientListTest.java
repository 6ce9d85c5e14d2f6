package components.core.pelsavel;

import static org.junit.jupiter.api.Assertions.*;

import components.base.log.ILogHandler;
import components.base.log.LogManager;
import components.core.configuration.AmqSyncConfig;
import components.core.configuration.NetworkConfig;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The master's registry of thin agents, fed with the packages the thin agents send up.
 */
class PelsaVelClientListTest {

	private static PelsaVelSyncData upSync(String agentId, String build, boolean full, NetworkConfig network) {
		PelsaVelSyncData data = new PelsaVelSyncData(false);
		data.masterAgentId = "master";
		data.agentId = agentId;
		data.fullSync = full;
		data.syncTimestamp = new Timestamp(System.currentTimeMillis());
		data.pelsaVelClient = new PelsaVelClient("master", agentId);
		data.pelsaVelClient.agentBuild = build;
		data.configData.networkConfig = network;
		return data;
	}

	private static NetworkConfig network(int serverPort, int icmpTimeout) {
		NetworkConfig config = new NetworkConfig();
		config.setServerPort(serverPort);
		config.setIcmpTimeout(icmpTimeout);
		return config;
	}

	@Test
	void thinAgentsAreAddedAndTheirConfigsMerged() throws Exception {
		PelsaVelClientList list = new PelsaVelClientList();
		list.addUpdateThinClient(upSync("thin-1", "1000", false, null));
		PelsaVelClient first = list.getPelsaVelClient("thin-1");
		assertNotNull(first.agentAddedTimestamp);
		first.upSyncTimestamp = new Timestamp(1000);

		// a full sync brings the configs; what the master knew of the agent stays
		list.addUpdateThinClient(upSync("thin-1", "1000", true, network(8090, 2500)));
		PelsaVelClient client = list.getPelsaVelClient("thin-1");
		assertEquals(1, list.getClients().size());
		assertEquals(first.agentAddedTimestamp, client.agentAddedTimestamp);
		assertEquals(new Timestamp(1000), client.upSyncTimestamp);
		assertEquals(8090, client.configData.getNetworkConfig().getServerPort());

		// the master changes the agent's port; the agent's next package changes only its ICMP timeout
		client.configData.setNetworkConfig(network(8091, 2500), false);
		NetworkConfig changed = network(8090, 3000);
		PelsaVelSyncData next = upSync("thin-1", "1000", false, changed);
		next.configData.changedItems = changed.buildChangesList(network(8090, 2500), null);
		list.addUpdateThinClient(next);
		assertEquals(8091, list.getPelsaVelClient("thin-1").configData.getNetworkConfig().getServerPort());
		assertEquals(3000, list.getPelsaVelClient("thin-1").configData.getNetworkConfig().getIcmpTimeout());
		list.addUpdateThinClient(upSync("thin-1", "1000", false, null));
		assertEquals(3000, list.getPelsaVelClient("thin-1").configData.getNetworkConfig().getIcmpTimeout());

		// a changed sync config of an incremental package is taken
		for (String dealer : new String[] { "D1", "D2" }) {
			PelsaVelSyncData sync = upSync("thin-1", "1000", false, null);
			sync.configData.syncConfig = new AmqSyncConfig();
			sync.configData.syncConfig.setDealerNo(dealer);
			list.addUpdateThinClient(sync);
		}
		assertEquals("D2", list.getPelsaVelClient("thin-1").configData.getSyncConfig().getDealerNo());
		// agents whose location is not known sort by their id
		list.addUpdateThinClient(upSync("thin-0", "1000", false, null));
		list.getPelsaVelClient("thin-0").location = null; // as updateLocations leaves an unknown location
		assertEquals("thin-0", list.sortBy(Map.of("locationNo", "ASC")).get(0).agentId);

		// an agent of build 1226 or later without all its configs at the master gets a full sync next time
		list.addUpdateThinClient(upSync("thin-2", "1300", false, null));
		PelsaVelSyncData again = upSync("thin-2", "1300", false, null);
		list.addUpdateThinClient(again);
		assertNull(again.syncTimestamp);
		PelsaVelSyncData old = upSync("thin-1", "1225", false, null);
		list.addUpdateThinClient(old);
		assertNotNull(old.syncTimestamp);
	}

	@Test
	void devicesAreLinkedToTheirThinAgent() throws Exception {
		LogManager.logger = (ILogHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ILogHandler.class }, (p, m, a) -> m.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		PelsaVelClientList list = new PelsaVelClientList();
		list.addThinDevice("dev-1", "thin-1");
		list.addThinDevice("dev-2", "thin-2");
		list.addThinDevice("dev-3", "thin-1");
		DeviceList devices = new DeviceList();
		for (String id : new String[] { "dev-1", "dev-2" }) {
			NetworkDevice device = new NetworkDevice("master");
			device.deviceId = id;
			devices.add(device);
		}
		assertEquals("thin-1", list.getDeviceAgentId("dev-3"));
		list.removeThinDevice("dev-3");
		assertEquals("", list.getDeviceAgentId("dev-3"));
		assertEquals("", list.getDeviceAgentId("dev-9"));
		DeviceList ofThin1 = list.getPelsaVelDevices("thin-1", devices);
		assertEquals(1, ofThin1.size());
		assertEquals("dev-1", ofThin1.get(0).deviceId);
	}
}
