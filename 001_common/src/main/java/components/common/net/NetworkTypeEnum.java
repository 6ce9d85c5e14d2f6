package components.common.net;

public enum NetworkTypeEnum {
    IPV4(0), IPV6(1), Unsupported(2);

    private final int value;

    NetworkTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
