/*
 * Forwards each device reported through the unit-test hook to the sync handler of this agent id,
 * passing null for both remaining arguments.
 */
package components.pelsavel.sync;

import components.core.device.NetworkDevice;
import components.core.snmp.injector.IUnitTestHandler;

public class DeviceUnitHandler implements IUnitTestHandler {
	
	String agentId = "";
	
	public DeviceUnitHandler(String agentId) {
		this.agentId = agentId;
	}
	
	@Override
	public void levelAdded(NetworkDevice device) throws Exception {
		PelsaVelSyncHandler.getInstance(agentId).sendDeviceData(device, null, null);
	}

}
