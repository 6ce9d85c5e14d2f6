package components.core.device.enums;

/**
 * Printer-MIB prtAlertGroup
 */
public enum AlertGroups {

    other(1), unknown(2), hostResourcesMIBStorageTable(3), hostResourcesMIBDeviceTable(4), generalPrinter(5), cover(6), localization(7), input(8), output(9), marker(10), markerSupplies(11), markerColorant(12), mediaPath(13), channel(14), interpreter(15), consoleDisplayBuffer(16), consoleLights(17), alert(18), finDevice(30), finSupply(31), finSupplyMediaInput(32), finAttribute(33);

    private final int value;

    AlertGroups(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayValue() {
        return name();
    }

    public static AlertGroups get(int value) {
        for (AlertGroups e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return unknown;
    }
}
