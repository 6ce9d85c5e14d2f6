package components.pelsavel.store;

import components.base.log.LogManager;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.list.DeviceList;
import components.pelsavel.interfaces.IStoreHandler;
import components.pelsavel.manager.AgentManager;

/**
 * Data fixes a database gets once, in order of their level; the reached level is kept in the store.
 */
public class FixLevel {
	/** the level a new database starts with (schema.sql) */
	public static final int CURRENT = 13;

	public static int checkFixlevel(IStoreHandler store) throws Exception {
		AgentStore agentStore = store.getStore();
		int level = agentStore.getFixLevel();
		if (level < 13) {
			// level 13: the toners get the supply part of the part list that matches them
			LogManager.logger.getLog().info("Agent: " + agentStore.agentId + " -> running database fix level 13");
			DeviceList devices = AgentManager.getInstance().getDeviceHandler(agentStore.agentId).getManagedDevices();
			devices.getReadLock();
			try {
				for (NetworkDevice d : devices) {
					if (d.printDevice == null)
						continue;
					for (Toner t : d.printDevice.toners)
						d.reassignPart(t);
					store.persistDeviceFull(d);
				}
			} finally {
				devices.releaseReadLock();
			}
		}
		if (level < CURRENT)
			agentStore.setFixLevel(CURRENT);
		return CURRENT;
	}
}
