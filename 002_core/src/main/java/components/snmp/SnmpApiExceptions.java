package components.snmp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Last SNMP failure per device address, kept until someone asks for it. */
public final class SnmpApiExceptions {
    private static final Map<String, Exception> lastExceptions = new ConcurrentHashMap<>();

    static void push(String address, Exception e) {
        lastExceptions.put(address, e);
    }

    public static Exception pop(String address) {
        return address == null ? null : lastExceptions.remove(address);
    }
}
