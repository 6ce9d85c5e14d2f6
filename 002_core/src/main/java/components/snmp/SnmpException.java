package components.snmp;

public class SnmpException extends Exception {
    private static final long serialVersionUID = 1L;

    public SnmpException(String message) {
        super(message);
    }

    public SnmpException(String message, Throwable cause) {
        super(message, cause);
    }
}
