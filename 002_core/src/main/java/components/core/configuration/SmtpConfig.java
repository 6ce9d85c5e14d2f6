package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Outgoing mail server of the agent; the password is stored encoded
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmtpConfig extends LockedConfig {
    private static final long serialVersionUID = 1L;

    private String smtpHost = "localhost";
    private int smtpPort = 25;
    private boolean useSSL = false;
    private String smtpUser;
    private String smtpPassword;
    private String senderAddress;

    @Override
    protected int currentVersion() {
        return 1;
    }

    @Override
    public void encodePasswords() {
        if (!StringUtils.isNullOrEmpty(smtpPassword))
            smtpPassword = encodePassword(smtpPassword);
    }

    @Override
    public void decodePasswords(String path) {
        if (!StringUtils.isNullOrEmpty(smtpPassword))
            smtpPassword = decodePassword(smtpPassword);
    }

    public synchronized String getSmtpHost() {
        return smtpHost;
    }

    public synchronized void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public synchronized int getSmtpPort() {
        return smtpPort;
    }

    public synchronized void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public synchronized boolean isUseSSL() {
        return useSSL;
    }

    public synchronized void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public synchronized String getSmtpUser() {
        return smtpUser;
    }

    public synchronized void setSmtpUser(String smtpUser) {
        this.smtpUser = smtpUser;
    }

    public synchronized String getSmtpPassword() {
        return smtpPassword;
    }

    public synchronized void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public synchronized String getSenderAddress() {
        return senderAddress;
    }

    public synchronized void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }
}
