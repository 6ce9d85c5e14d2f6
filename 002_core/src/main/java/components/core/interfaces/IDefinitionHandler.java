package components.core.interfaces;

import components.core.device.NetworkDevice;
import components.core.snmp.DeviceWalker;

/**
 * Device definitions of one agent
 */
public interface IDefinitionHandler {

    public abstract DeviceWalker mibWalk(NetworkDevice device, String startOid, String walkFile, boolean full) throws Exception;
}
