package components.core.device.enums;

/**
 * Bit flags of tracking problems set on a device (NetworkDevice.trackingWarningFlags)
 */
public enum TrackingWarningFlags {

    NotScanned(1), DeviceValidate(1 << 1), IPResolv(1 << 2), Status(1 << 3), Toners(1 << 4), TonerLevels(1 << 5), TonerLevelsInconsistent(1 << 6), Covers(1 << 7), CoverStates(1 << 8), Counters(1 << 9), Console(1 << 10), Alerts(1 << 11), InputTrays(1 << 12), InputTrayLevels(1 << 13), OutputTrays(1 << 14), OutputTrayLevels(1 << 15), pendingSet(1 << 16);

    private final int value;

    TrackingWarningFlags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
