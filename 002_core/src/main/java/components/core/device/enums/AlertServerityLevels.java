package components.core.device.enums;

/**
 * Printer-MIB prtAlertSeverityLevel
 */
public enum AlertServerityLevels {

    other(1), critical(3), warning(4), warningBinaryChangeEvent(5);

    private final int value;

    AlertServerityLevels(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayValue() {
        return name();
    }

    public static AlertServerityLevels get(int value) {
        for (AlertServerityLevels e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return other;
    }
}
