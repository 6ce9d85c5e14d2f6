package components.core.snmp.injector;

import components.core.device.NetworkDevice;

public interface IUnitTestHandler {
    void levelAdded(NetworkDevice device) throws Exception;
}
