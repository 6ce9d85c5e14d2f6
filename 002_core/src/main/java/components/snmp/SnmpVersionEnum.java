package components.snmp;

public enum SnmpVersionEnum {
    V1(0), V2c(1), V2c_V1(2), V3(3);

    private final int value;

    SnmpVersionEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
