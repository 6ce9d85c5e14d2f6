package components.core.snmp;

/** Cause of an SnmpException when a device's MAC address cannot be validated. */
public class MacValidateException extends Exception {
    private static final long serialVersionUID = 1L;

    private final boolean validationFailed;

    /** validationFailed: true if the device answered another MAC, false if it answered none. */
    public MacValidateException(String message, boolean validationFailed) {
        super(message);
        this.validationFailed = validationFailed;
    }

    public boolean isValidationFailed() {
        return validationFailed;
    }
}
