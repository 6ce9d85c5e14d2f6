package components.snmp;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** One SNMP session to one device, holding the OIDs of the next get. */
public class SnmpRequest {
    public static final String NOT_ESTABLISHED = "The Session has not been established.";

    static {
        // SNMP4J leaves MD5 and SHA-1 out of its defaults, printers still use them
        SecurityProtocols.getInstance().addDefaultProtocols();
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
    }

    private final String address;
    private final SnmpConfiguration config;
    private final boolean write;
    private final List<String> oids = new ArrayList<>();
    private Charset charset = StandardCharsets.UTF_8;
    private Snmp session;
    private AbstractTarget<UdpAddress> target;

    public SnmpRequest(String address, SnmpConfiguration config, boolean write) throws SnmpException {
        this.address = address;
        this.config = config;
        this.write = write;
        openSession();
    }

    private void openSession() throws SnmpException {
        try {
            UdpAddress udp = new UdpAddress(address + "/" + config.getPort());
            if (config.getVersion() == SnmpVersionEnum.V3.getValue()) {
                USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
                MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
                dispatcher.addMessageProcessingModel(new MPv3(usm));
                session = new Snmp(dispatcher, new DefaultUdpTransportMapping());
                OctetString user = new OctetString(config.getUserName());
                OID auth = isEmpty(config.getAuthPassword()) ? null : authProtocol(config.getAuthProtocol());
                OID priv = auth == null || isEmpty(config.getPrivPassword()) ? null : privProtocol(config.getPrivProtocol());
                usm.addUser(user, new UsmUser(user, auth, auth == null ? null : new OctetString(config.getAuthPassword()),
                        priv, priv == null ? null : new OctetString(config.getPrivPassword())));
                UserTarget<UdpAddress> t = new UserTarget<>();
                t.setSecurityName(user);
                t.setSecurityLevel(priv != null ? SecurityLevel.AUTH_PRIV : auth != null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
                target = t;
            } else {
                MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
                dispatcher.addMessageProcessingModel(new MPv1());
                dispatcher.addMessageProcessingModel(new MPv2c());
                session = new Snmp(dispatcher, new DefaultUdpTransportMapping());
                target = new CommunityTarget<>(udp, new OctetString(write ? config.getWriteCommunity() : config.getReadCommunity()));
            }
            target.setAddress(udp);
            target.setVersion(config.getVersion() == SnmpVersionEnum.V1.getValue() ? SnmpConstants.version1
                    : config.getVersion() == SnmpVersionEnum.V3.getValue() ? SnmpConstants.version3 : SnmpConstants.version2c);
            target.setTimeout(config.getTimeout());
            target.setRetries(config.getRetries());
            session.listen();
        } catch (IOException | IllegalArgumentException e) {
            throw new SnmpException("Unable to open SNMP session to " + address + ": " + e.getMessage(), e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static OID authProtocol(String name) {
        switch (name.toUpperCase()) {
            case "MD5": return AuthMD5.ID;
            case "SHA256": return AuthHMAC192SHA256.ID;
            case "SHA512": return AuthHMAC384SHA512.ID;
            default: return AuthSHA.ID;
        }
    }

    private static OID privProtocol(String name) {
        switch (name.toUpperCase()) {
            case "DES": return PrivDES.ID;
            case "AES192": return PrivAES192.ID;
            case "AES256": return PrivAES256.ID;
            default: return PrivAES128.ID;
        }
    }

    public SnmpConfiguration getConfig() {
        return config;
    }

    public String getAddress() {
        return address;
    }

    /** Timeout per try in milliseconds; values below 100 are taken as seconds. */
    public void setTimeout(int timeout) {
        target.setTimeout(timeout < 100 ? timeout * 1000L : timeout);
    }

    public void addOID(String oid) {
        oids.add(oid);
    }

    public void clearOIDs() {
        oids.clear();
    }

    List<String> getOIDs() {
        return oids;
    }

    /** Character set of the device's text values (Printer-MIB prtLocalizationCharacterSet). */
    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    Charset getCharset() {
        return charset;
    }

    Snmp getSession() throws SnmpException {
        Snmp s = session;
        if (s == null) {
            throw new SnmpException(NOT_ESTABLISHED);
        }
        return s;
    }

    AbstractTarget<UdpAddress> getTarget() {
        return target;
    }

    public synchronized void closeSession() {
        if (session != null) {
            try {
                session.close();
            } catch (IOException e) {
                // the socket is gone either way
            }
            session = null;
        }
    }

    /** Ends a hanging session from another thread: pending requests return with an InterruptedException. */
    public void interruptSession() {
        closeSession();
    }
}
