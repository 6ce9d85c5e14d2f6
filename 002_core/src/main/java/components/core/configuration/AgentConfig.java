/*
 * Holds per-agent settings that are persisted through the config base: a generated identifier, MAC
 * address, client count, a license key list and two booking flags. Every accessor is synchronized
 * on the instance, so threads read and write each value under one lock. The two invalid flags act
 * together: when the licenses are recomputed, any set flag marks the whole list invalid, and the
 * list is marked valid only when both flags are clear. Saving goes through LockedConfig, so it is
 * refused once shutdown has started.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.license.LicenseKeyList;

import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentConfig extends LockedConfig {
    private static final long serialVersionUID = 1L;

    @Override
    protected int currentVersion() {
        // Reports schema version 0 to the base class.
        return 0;
    }

    /**
     * A random UUID is assigned when the object is constructed; setAgentId replaces it.
     */
    protected String agentId = UUID.randomUUID().toString();

    private String macAddress = "";
    private long numberOfClients = 0;
    /**
     * Starts as an empty list rather than null because both validity setters call into it
     * directly, so setLicenses must be given a non-null list.
     */
    private LicenseKeyList licenses = new LicenseKeyList();

    private boolean invalid = false;
    private boolean supportInvalid = false;
    private boolean licenseLocked = false;

    private boolean widgetServiceBooked = false;
    private boolean pelsaVelServiceBooked = false;

    public synchronized long getNumberOfClients() {
        return numberOfClients;
    }

    public synchronized void setNumberOfClients(long numberOfClients) {
        this.numberOfClients = numberOfClients;
    }

    public synchronized LicenseKeyList getLicenses() {
        return licenses;
    }

    public synchronized void setLicenses(LicenseKeyList licenses) {
        this.licenses = licenses;
    }

    public synchronized String getMacAddress() {
        return macAddress;
    }

    public synchronized void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public synchronized boolean isInvalid() {
        return invalid;
    }

    public synchronized boolean isSupportInvalid() {
        return supportInvalid;
    }

    /**
     * Returns true only when the flag actually changes, and only then recomputes the licenses from
     * both flags. For example, false to true marks all keys invalid, and true to false marks them
     * valid only if supportInvalid is also false. Passing the current value leaves the licenses
     * untouched and returns false.
     */
    public synchronized boolean setInvalid(boolean invalid) {
        if (this.invalid != invalid) {
            this.invalid = invalid;
            if (this.invalid || this.supportInvalid) {
                this.licenses.setAllInvalid();
            }
            else {
                this.licenses.setAllValid();
            }
            return true;
        }
        else return false;
    }

    /**
     * Unlike setInvalid, this recomputes the license validity on every call, even when the flag
     * keeps its value, and reports nothing back.
     */
    public synchronized void setSupportInvalid(boolean invalid) {
        this.supportInvalid = invalid;
        if (this.invalid || this.supportInvalid) {
            this.licenses.setAllInvalid();
        }
        else {
            this.licenses.setAllValid();
        }
    }

    @XmlElement
    public synchronized String getAgentId() {
        return agentId;
    }

    /**
     * No-op, since none of the fields here holds a password.
     */
    public void encodePasswords() {
    }

    public void decodePasswords(String path) {
    }

    public synchronized void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public synchronized boolean isLicenseLocked() {
        return licenseLocked;
    }

    public synchronized void setLicenseLocked(boolean licenseLocked) {
        this.licenseLocked = licenseLocked;
    }

    public synchronized boolean isWidgetServiceBooked() {
        return widgetServiceBooked;
    }

    public synchronized void setWidgetServiceBooked(boolean widgetServiceBooked) {
        this.widgetServiceBooked = widgetServiceBooked;
    }

    public synchronized boolean isPelsaVelServiceBooked() {
        return pelsaVelServiceBooked;
    }

    public synchronized void setPelsaVelServiceBooked(boolean pelsaVelServiceBooked) {
        this.pelsaVelServiceBooked = pelsaVelServiceBooked;
    }
}
