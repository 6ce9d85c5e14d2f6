package components.snmp;

import components.common.objectchanges.ObjectPropertyChange;

import java.io.Serializable;

/** Where and how to talk SNMP to a device: version, communities and the v3 user. */
public class SnmpConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    @ObjectPropertyChange
    private int version = SnmpVersionEnum.V2c_V1.getValue(); // SNMP version, see SnmpVersionEnum
    @ObjectPropertyChange
    private String readCommunity = "public";
    @ObjectPropertyChange
    private String writeCommunity = "private";
    @ObjectPropertyChange
    private int port = 161;
    @ObjectPropertyChange
    private int timeout = 1500; // milliseconds per try
    @ObjectPropertyChange
    private int retries = 1;
    @ObjectPropertyChange
    private String userName = ""; // SNMP v3 user
    @ObjectPropertyChange
    private String authProtocol = "SHA"; // MD5, SHA, SHA256, SHA512
    @ObjectPropertyChange
    private String authPassword = "";
    @ObjectPropertyChange
    private String privProtocol = "AES128"; // DES, AES128, AES192, AES256
    @ObjectPropertyChange
    private String privPassword = "";

    public SnmpConfiguration() {
    }

    public SnmpConfiguration(SnmpConfiguration base) {
        version = base.version;
        readCommunity = base.readCommunity;
        writeCommunity = base.writeCommunity;
        port = base.port;
        timeout = base.timeout;
        retries = base.retries;
        userName = base.userName;
        authProtocol = base.authProtocol;
        authPassword = base.authPassword;
        privProtocol = base.privProtocol;
        privPassword = base.privPassword;
    }

    public synchronized int getVersion() {
        return version;
    }

    public synchronized void setVersion(int version) {
        this.version = version;
    }

    public synchronized String getReadCommunity() {
        return readCommunity;
    }

    public synchronized void setReadCommunity(String readCommunity) {
        this.readCommunity = readCommunity;
    }

    public synchronized String getWriteCommunity() {
        return writeCommunity;
    }

    public synchronized void setWriteCommunity(String writeCommunity) {
        this.writeCommunity = writeCommunity;
    }

    public synchronized int getPort() {
        return port;
    }

    public synchronized void setPort(int port) {
        this.port = port;
    }

    public synchronized int getTimeout() {
        return timeout;
    }

    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public synchronized int getRetries() {
        return retries;
    }

    public synchronized void setRetries(int retries) {
        this.retries = retries;
    }

    public synchronized String getUserName() {
        return userName;
    }

    public synchronized void setUserName(String userName) {
        this.userName = userName;
    }

    public synchronized String getAuthProtocol() {
        return authProtocol;
    }

    public synchronized void setAuthProtocol(String authProtocol) {
        this.authProtocol = authProtocol;
    }

    public synchronized String getAuthPassword() {
        return authPassword;
    }

    public synchronized void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public synchronized String getPrivProtocol() {
        return privProtocol;
    }

    public synchronized void setPrivProtocol(String privProtocol) {
        this.privProtocol = privProtocol;
    }

    public synchronized String getPrivPassword() {
        return privPassword;
    }

    public synchronized void setPrivPassword(String privPassword) {
        this.privPassword = privPassword;
    }
}
