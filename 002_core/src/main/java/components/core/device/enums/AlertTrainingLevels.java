package components.core.device.enums;

/**
 * Printer-MIB prtAlertTrainingLevel
 */
public enum AlertTrainingLevels {

    other(1), unknown(2), untrained(3), trained(4), fieldService(5), management(6), noInterventionRequired(7);

    private final int value;

    AlertTrainingLevels(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayValue() {
        return name();
    }

    public static AlertTrainingLevels get(int value) {
        for (AlertTrainingLevels e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return unknown;
    }
}
