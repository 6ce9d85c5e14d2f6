package components.core.snmp;

import java.net.UnknownHostException;

/** An unknown host that has already been logged. */
public class LoggedUnknownHostException extends UnknownHostException {
    private static final long serialVersionUID = 1L;

    public LoggedUnknownHostException(String message) {
        super(message);
    }
}
