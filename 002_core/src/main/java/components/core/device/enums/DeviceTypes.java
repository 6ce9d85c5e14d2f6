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
}
