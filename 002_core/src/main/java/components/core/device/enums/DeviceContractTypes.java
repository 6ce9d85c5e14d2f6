package components.core.device.enums;

/**
 * Contract type of a managed device
 */
public enum DeviceContractTypes {

    none(0), purchase(1), rental(2), leasing(3), service(4), payPerPage(5);

    private final int value;

    DeviceContractTypes(int value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return name();
    }

    public static DeviceContractTypes get(int value) {
        for (DeviceContractTypes e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return none;
    }
}
