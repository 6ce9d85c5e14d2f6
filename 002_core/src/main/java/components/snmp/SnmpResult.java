package components.snmp;

import java.util.LinkedHashMap;
import java.util.Map;

/** Answered variables keyed by their OID in dotted form with a leading dot. */
public class SnmpResult {
    private final Map<String, SnmpPDU> resultList = new LinkedHashMap<>();

    public Map<String, SnmpPDU> getResultList() {
        return resultList;
    }

    void add(SnmpPDU pdu) {
        resultList.put(pdu.getOid(), pdu);
    }
}
