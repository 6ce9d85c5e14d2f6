/*
 * Stores the pairing used for synchronization with a master agent, made up of a dealer number and
 * a master agent id, plus the timestamps of the last up and down sync. Sync counts as enabled only
 * when both identifiers are non-empty, and equality compares just those two identifiers, not the
 * timestamps. Saving is blocked during shutdown through LockedConfig.
 */
package components.core.configuration;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class AmqSyncConfig extends LockedConfig {
    private static final long serialVersionUID = 1L;

    private String dealerNo;
    private String masterAgentId;
    private Timestamp upSyncTimestamp;
    private Timestamp downSyncTimestamp;

    @Override
    protected int currentVersion() {
        // Reports schema version 1 to the base class.
        return 1;
    }

    public synchronized String getDealerNo() {
        return dealerNo;
    }

    public synchronized void setDealerNo(String dealerNo) {
        this.dealerNo = dealerNo;
    }

    public synchronized String getMasterAgentId() {
        return masterAgentId;
    }

    public synchronized void setMasterAgentId(String masterAgentId) {
        this.masterAgentId = masterAgentId;
    }

    /**
     * Both timestamps go through TimestampAdapter when mapped to XML, and they stay null until
     * set.
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public synchronized Timestamp getUpSyncTimestamp() {
        return upSyncTimestamp;
    }

    public synchronized void setUpSyncTimestamp(Timestamp upSyncTimestamp) {
        this.upSyncTimestamp = upSyncTimestamp;
    }

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public synchronized Timestamp getDownSyncTimestamp() {
        return downSyncTimestamp;
    }

    public synchronized void setDownSyncTimestamp(Timestamp downSyncTimestamp) {
        this.downSyncTimestamp = downSyncTimestamp;
    }

    /**
     * Both values must be non-null and non-empty. For example, with dealerNo set and masterAgentId
     * equal to "", the result is false.
     */
    public boolean isSyncEnabled() {
        return !StringUtils.isNullOrEmpty(this.masterAgentId) && !StringUtils.isNullOrEmpty(this.dealerNo);
    }

    /**
     * Equal only when both dealer numbers and both master agent ids are non-null and match; a null
     * on either side yields false, and the timestamps play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AmqSyncConfig))
            return false;
        AmqSyncConfig comp = (AmqSyncConfig)obj;
        if (comp.dealerNo != null && this.dealerNo != null) {
            if (!comp.dealerNo.equals(this.dealerNo)) {
                return false;
            }
        }
        else return false;

        if (comp.masterAgentId != null && this.masterAgentId != null) {
            if (!comp.masterAgentId.equals(this.masterAgentId)) {
                return false;
            }
        }
        else return false;
        return true;
    }

    /**
     * No-op, since no field here holds a password.
     */
    public void encodePasswords() {
    }

    public void decodePasswords(String path) {
    }
}
