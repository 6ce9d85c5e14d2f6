package components.snmp;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/** SNMP get, walk and set over SNMP4J. */
public class SnmpAPI {
    private static final int BULK_SIZE = 20;

    /** Gets all OIDs added to the request; OIDs the device does not know are left out of the result. */
    public SnmpResult snmpGet(SnmpRequest request) throws SnmpException {
        SnmpResult result = new SnmpResult();
        PDU pdu = newPdu(request, PDU.GET);
        for (String oid : request.getOIDs()) {
            pdu.add(new VariableBinding(new OID(oid)));
        }
        request.clearOIDs();
        while (pdu.size() > 0) {
            PDU response = send(request, pdu);
            // SNMP v1 answers the whole PDU with noSuchName: drop the unknown OID and ask again
            if (response.getErrorStatus() == PDU.noSuchName && response.getErrorIndex() > 0) {
                pdu.remove(response.getErrorIndex() - 1);
                continue;
            }
            checkError(request, response);
            for (VariableBinding vb : response.getVariableBindings()) {
                if (!vb.isException()) {
                    result.add(new SnmpPDU("." + vb.getOid(), vb.getVariable(), request.getCharset()));
                }
            }
            break;
        }
        return result;
    }

    /** Gets one value, null if the device does not know it. */
    public SnmpPDU snmpGet(SnmpRequest request, String oid) throws SnmpException {
        request.clearOIDs();
        request.addOID(oid);
        return snmpGet(request).getResultList().values().stream().findFirst().orElse(null);
    }

    /** Walks the subtree below rootOid (get-next on SNMP v1, get-bulk otherwise). */
    public SnmpResult snmpWalk(SnmpRequest request, String rootOid) throws SnmpException {
        SnmpResult result = new SnmpResult();
        OID root = new OID(rootOid);
        OID next = root;
        boolean bulk = request.getTarget().getVersion() != SnmpConstants.version1;
        while (next != null) {
            PDU pdu = newPdu(request, bulk ? PDU.GETBULK : PDU.GETNEXT);
            pdu.add(new VariableBinding(next));
            if (bulk) {
                pdu.setMaxRepetitions(BULK_SIZE);
            }
            PDU response = send(request, pdu);
            if (response.getErrorStatus() == PDU.noSuchName) {
                break;
            }
            checkError(request, response);
            OID last = next;
            next = null;
            for (VariableBinding vb : response.getVariableBindings()) {
                if (vb.isException() || !vb.getOid().startsWith(root) || vb.getOid().compareTo(last) <= 0) {
                    next = null;
                    break;
                }
                result.add(new SnmpPDU("." + vb.getOid(), vb.getVariable(), request.getCharset()));
                last = vb.getOid();
                next = last;
            }
        }
        return result;
    }

    /** Sets the given values: Integer values as INTEGER, all others as OCTET STRING. */
    public void snmpSet(SnmpRequest request, Map<String, Object> values) throws SnmpException {
        PDU pdu = newPdu(request, PDU.SET);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            pdu.add(new VariableBinding(new OID(e.getKey()), e.getValue() instanceof Integer
                    ? new Integer32((Integer) e.getValue()) : new OctetString(String.valueOf(e.getValue()))));
        }
        checkError(request, send(request, pdu));
    }

    private PDU newPdu(SnmpRequest request, int type) {
        PDU pdu = request.getTarget().getVersion() == SnmpConstants.version3 ? new ScopedPDU() : new PDU();
        pdu.setType(type);
        return pdu;
    }

    private PDU send(SnmpRequest request, PDU pdu) throws SnmpException {
        SnmpException failure;
        try {
            ResponseEvent<UdpAddress> event = request.getSession().send(pdu, request.getTarget());
            if (event.getError() != null) {
                failure = new SnmpException("SNMP request to " + request.getAddress() + " failed: " + event.getError().getMessage(), event.getError());
            } else if (event.getResponse() == null) {
                failure = new SnmpException("SNMP request to " + request.getAddress() + " timed out",
                        new TimeoutException("No response within " + request.getTarget().getTimeout() + " ms"));
            } else {
                return event.getResponse();
            }
        } catch (IOException e) {
            failure = new SnmpException("SNMP request to " + request.getAddress() + " failed: " + e.getMessage(), e);
        }
        SnmpApiExceptions.push(request.getAddress(), failure);
        throw failure;
    }

    private void checkError(SnmpRequest request, PDU response) throws SnmpException {
        if (response.getErrorStatus() != PDU.noError) {
            SnmpException e = new SnmpException("SNMP error from " + request.getAddress() + ": " + response.getErrorStatusText());
            SnmpApiExceptions.push(request.getAddress(), e);
            throw e;
        }
    }
}
