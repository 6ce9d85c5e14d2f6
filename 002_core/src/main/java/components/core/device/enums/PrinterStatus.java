package components.core.device.enums;

/**
 * Host-Resources-MIB hrPrinterStatus plus agent state offline
 */
public enum PrinterStatus {

    other(1), unknown(2), idle(3), printing(4), warmup(5), offline(6);

    private final int value;

    PrinterStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
