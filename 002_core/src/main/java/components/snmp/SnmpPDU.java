package components.snmp;

import java.nio.charset.Charset;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class SnmpPDU {
    private final String oid;
    private final Variable variable;
    private final Charset charset;

    SnmpPDU(String oid, Variable variable, Charset charset) {
        this.oid = oid;
        this.variable = variable;
        this.charset = charset;
    }

    public String getOid() {
        return oid;
    }

    /** Last sub-identifier(s) after the given column OID, e.g. the table index. */
    public String getIndex(String columnOid) {
        return oid.length() > columnOid.length() ? oid.substring(columnOid.length() + 1) : "";
    }

    public String getValue() {
        if (variable instanceof OctetString) {
            OctetString s = (OctetString) variable;
            if (s.isPrintable()) {
                return new String(s.getValue(), charset).replace("\0", "").trim();
            }
            return s.toHexString();
        }
        return variable.toString();
    }

    public String getValueAsHex() {
        return variable instanceof OctetString ? ((OctetString) variable).toHexString() : variable.toString();
    }

    public int getValueAsInt() {
        try {
            return variable.toInt();
        } catch (UnsupportedOperationException e) {
            return Integer.parseInt(getValue().trim());
        }
    }

    public long getValueAsLong() {
        try {
            return variable.toLong();
        } catch (UnsupportedOperationException e) {
            return Long.parseLong(getValue().trim());
        }
    }

    @Override
    public String toString() {
        return oid + " = " + variable.getSyntaxString() + ": " + getValue();
    }
}
