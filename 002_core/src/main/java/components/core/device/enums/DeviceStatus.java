package components.core.device.enums;

/**
 * Host-Resources-MIB hrDeviceStatus plus agent states
 */
public enum DeviceStatus {

    unknown(1), running(2), warning(3), testing(4), down(5), offline(6), notReachable(7);

    private final int value;

    DeviceStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
