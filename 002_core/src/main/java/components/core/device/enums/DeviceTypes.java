package components.core.device.enums;

/**
 * Kind of a network device
 */
public enum DeviceTypes {

    Unknown(0), Other(1), Printer(2), Scanner(3), KyoLocalAgent(4), SCLocalAgent(5);

    private final int value;

    DeviceTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayValue() {
        return name();
    }

    public static DeviceTypes get(int value) {
        for (DeviceTypes e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return Unknown;
    }
}
