package components.core.device.enums;

/**
 * Origin of a print counter record
 */
public enum CounterTypes {

    ReadOut(1), Manual(2), Calculated(3);

    private final int value;

    CounterTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CounterTypes get(int value) {
        for (CounterTypes e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return ReadOut;
    }
}
