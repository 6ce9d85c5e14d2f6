package components.core.snmp.injector;

import components.core.device.NetworkDevice;

public interface IUnitTestHandler {
    void leveladded(NetworkDevice device) throws Exception;
}
