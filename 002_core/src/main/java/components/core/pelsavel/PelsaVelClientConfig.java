/*
 * Holds one client's configuration sections (network, tracking, backup, SNMP, update, sync)
 * together with a list of detected changes, and stores them under a per-agent directory below the
 * data path from the master agent's system config. Setters called with override false compare the
 * incoming section against the current one through buildChangesList and append the result to
 * changedItems before replacing it; override true replaces the section without recording anything.
 * getSnmpConfigSafe and setSnmpConfigSafe pass SNMP settings out with their passwords replaced by
 * a mask literal, then put the stored passwords back when the settings return. save writes every
 * non-null section plus changedItems, and load rebuilds them, leaving null any section that fails
 * to load.
 */
package components.core.pelsavel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.XMLMapper;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.AmqSyncConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.manager.AgentManager;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "PelsaVelClientConfig")
public class PelsaVelClientConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A null section means it is absent: save skips it, and load sets it to null when its file
     * cannot be loaded.
     */
    public NetworkConfig networkConfig = null;
    public TrackingConfig trackingConfig = null;
    public BackupConfig backupConfig = null;

    public SnmpConfig snmpConfig = null;

    public UpdateConfig updateConfig = null;
    public AmqSyncConfig syncConfig = null;

    /**
     * Starts empty, but load can set it to null; each recording setter handles null by adopting
     * the first change list as the whole list.
     */
    public ObjectChangesList changedItems = new ObjectChangesList();

    @XmlTransient
    public synchronized SnmpConfig getSnmpConfigSafe() {
        if (snmpConfig == null)
            return null;
        // Masking writes only to the objects returned by clone(), and the cloned config gets a new
        // list, so the stored snmpConfig keeps its real passwords.
        SnmpConfig config = snmpConfig.clone();
        List<SnmpSetting> safeSnmpSettings = new ArrayList<>();
        for (SnmpSetting origSettings : config.snmpSettings) {
            SnmpSetting newSetting = origSettings.clone();
            safeSnmpSettings.add(newSetting);
            // Null or empty passwords are left as they are, so a caller can still see that no
            // password was set. Each password is checked separately.
            if (!StringUtils.isNullOrEmpty(newSetting.getPrivPassword())) {
                newSetting.setPrivPassword("############");
            }
            if (!StringUtils.isNullOrEmpty(newSetting.getAuthPassword())) {
                newSetting.setAuthPassword("############");
            }
        }
        config.snmpSettings = safeSnmpSettings;
        return config;
    }

    /**
     * Precondition: snmpConfig must be non-null, and whenever a setting carries the mask,
     * this.snmpConfig must also be non-null, because getSetting is called on it.
     */
    public synchronized void setSnmpConfigSafe(SnmpConfig snmpConfig) throws Exception {
         // Masked passwords are replaced by the currently stored ones
         for (SnmpSetting cloneSetting : snmpConfig.snmpSettings) {
            // Each password is restored on its own. If only the priv password is masked, a newly
            // typed auth password is kept. A masked setting whose id has no stored counterpart
            // keeps the mask literal as its password.
            if ("############".equals(cloneSetting.getPrivPassword()) || "############".equals(cloneSetting.getAuthPassword())) {
                SnmpSetting origSetting = this.snmpConfig.getSetting(cloneSetting.getSnmpConfigId());
                if (origSetting != null) {
                    if ("############".equals(cloneSetting.getPrivPassword())) {
                        cloneSetting.setPrivPassword(origSetting.getPrivPassword());
                    }
                    if ("############".equals(cloneSetting.getAuthPassword())) {
                        cloneSetting.setAuthPassword(origSetting.getAuthPassword());
                    }
                }
            }
        }

        // override is false here, so the swap is recorded in changedItems like any other SNMP
        // update.
        setSnmpConfig(snmpConfig, false);
    }

    /**
     * Same as the two-argument form with override false: changes are always recorded.
     */
    public synchronized void setSnmpConfig(SnmpConfig snmpConfig) throws Exception {
        setSnmpConfig(snmpConfig, false);
    }

    /**
     * Synchronized like the other SNMP methods, so it cannot interleave with a masked read or a
     * save on the same instance.
     */
    public synchronized void setSnmpConfig(SnmpConfig snmpConfig, boolean override) throws Exception {
        if (override) {
            this.snmpConfig = snmpConfig;
        }
        else {
            if (this.snmpConfig != null) {
                // The diff is built on the incoming config against the current one, so the
                // incoming config must be non-null. When there is no current config, nothing is
                // recorded and the new one is simply stored.
                ObjectChangesList changes = snmpConfig.buildChangesList(this.snmpConfig, null);
                if (changedItems == null) {
                    changedItems = changes;
                }
                else {
                    changedItems.addAll(changes);
                }
            }
            this.snmpConfig = snmpConfig;
        }
    }

    @XmlTransient
    public final NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    /**
     * Same recording pattern as setSnmpConfig, but unsynchronized, so concurrent calls can race on
     * changedItems.
     */
    public final void setNetworkConfig(NetworkConfig networkConfig, boolean override) throws Exception {
        if (override) {
            this.networkConfig = networkConfig;
        }
        else {
            if (this.networkConfig != null) {
                ObjectChangesList changes = networkConfig.buildChangesList(this.networkConfig, null);
                if (changedItems == null) {
                    changedItems = changes;
                }
                else {
                    changedItems.addAll(changes);
                }
            }
            this.networkConfig = networkConfig;
        }
    }

    @XmlTransient
    public final TrackingConfig getTrackingConfig() {
        return trackingConfig;
    }

    /**
     * Records tracking changes in the same way. The argument must be non-null when a tracking
     * section is already present.
     */
    public final void setTrackingConfig(TrackingConfig trackingConfig, boolean override) throws Exception {
        if (override) {
            this.trackingConfig = trackingConfig;
        }
        else {
            if (this.trackingConfig != null) {
                ObjectChangesList changes = trackingConfig.buildChangesList(this.trackingConfig, null);
                if (changedItems == null) {
                    changedItems = changes;
                }
                else {
                    changedItems.addAll(changes);
                }
            }
            this.trackingConfig = trackingConfig;
        }
    }

    @XmlTransient
    public final BackupConfig getBackupConfig() {
        return backupConfig;
    }

    /**
     * Records backup changes in the same way as the other sections.
     */
    public final void setBackupConfig(BackupConfig backupConfig, boolean override) throws Exception {
        if (override) {
            this.backupConfig = backupConfig;
        }
        else {
            if (this.backupConfig != null) {
                ObjectChangesList changes = backupConfig.buildChangesList(this.backupConfig, null);
                if (changedItems == null) {
                    changedItems = changes;
                }
                else {
                    changedItems.addAll(changes);
                }
            }
            this.backupConfig = backupConfig;
        }
    }

    @XmlTransient
    public final UpdateConfig getUpdateConfig() {
        return updateConfig;
    }

    /**
     * Records update changes in the same way as the other sections.
     */
    public final void setUpdateConfig(UpdateConfig updateConfig, boolean override) throws Exception {
        if (override) {
            this.updateConfig = updateConfig;
        }
        else {
            if (this.updateConfig != null) {
                ObjectChangesList changes = updateConfig.buildChangesList(this.updateConfig, null);
                if (changedItems == null) {
                    changedItems = changes;
                }
                else {
                    changedItems.addAll(changes);
                }
            }
            this.updateConfig = updateConfig;
        }
    }

    @XmlTransient
    public final AmqSyncConfig getSyncConfig() {
        return syncConfig;
    }

    /**
     * Both branches only assign the field, so sync config changes are never added to changedItems.
     */
    public final void setSyncConfig(AmqSyncConfig syncConfig, boolean override) throws Exception {
        if (override) {
            this.syncConfig = syncConfig;
        }
        else {
            this.syncConfig = syncConfig;
        }
    }

    public final void setSnmpSetting(SnmpSetting snmpSetting) {
    }

    @XmlTransient
    public final SnmpConfig getSnmpConfig() {
        return snmpConfig;
    }

    /**
     * Writes only changedItems.xml, with a 64 KiB buffer, into a directory created first. When
     * changedItems is null nothing is written, and any earlier file stays on disk.
     */
    public synchronized void saveChangedItems(String masterAgentId, String agentId) throws Exception {
        String thinDataPath = AgentManager.getInstance().getConfigHandler(masterAgentId).getSystemConfig().getPelsaVelDataPath();
        String thinClientPath = Paths.get(thinDataPath, agentId).toString();

        PathUtils.createDirectory(thinClientPath);

        if (changedItems != null) {
            XMLMapper.toXMLFileBuffered(changedItems, thinClientPath + "/changedItems.xml", 1024 * 64);
        }
    }

    /**
     * Each present section writes itself into the agent directory, followed by changedItems.xml.
     * This method deletes nothing, so files from absent sections remain.
     */
    public synchronized void save(String masterAgentId, String agentId) throws Exception {
        String thinDataPath = AgentManager.getInstance().getConfigHandler(masterAgentId).getSystemConfig().getPelsaVelDataPath();
        String thinClientPath = Paths.get(thinDataPath, agentId).toString();

        PathUtils.createDirectory(thinClientPath);

        if (networkConfig != null) {
            networkConfig.save(thinClientPath, false, false);
        }
        if (trackingConfig != null) {
            trackingConfig.save(thinClientPath, false, false);
        }
        if (backupConfig != null) {
            backupConfig.save(thinClientPath, false, false);
        }
        if (updateConfig != null) {
            updateConfig.save(thinClientPath, false, false);
        }
        if (snmpConfig != null) {
            snmpConfig.save(thinClientPath, false, false);
        }
        if (syncConfig != null) {
            syncConfig.save(thinClientPath, false, false);
        }

        if (changedItems != null) {
            XMLMapper.toXMLFileBuffered(changedItems, thinClientPath + "/changedItems.xml", 1024 * 64);
        }
    }

    /**
     * Unsynchronized. Fresh instances are created first, because each section's load fills an
     * existing object and reports success as a boolean. BackupConfig needs the master's system
     * config in its constructor.
     */
    public void load(String masterAgentId, String agentId) throws Exception {
        String thinDataPath = AgentManager.getInstance().getConfigHandler(masterAgentId).getSystemConfig().getPelsaVelDataPath();
        String thinClientPath = Paths.get(thinDataPath, agentId).toString();

        networkConfig = new NetworkConfig();
        snmpConfig = new SnmpConfig();
        trackingConfig = new TrackingConfig();
        syncConfig = new AmqSyncConfig();
        updateConfig = new UpdateConfig();
        backupConfig = new BackupConfig(AgentManager.getInstance().getConfigHandler(masterAgentId).getSystemConfig());

        // A section whose load returns false is dropped to null, so later saves skip it and
        // recording setters treat it as new, recording no diff.
        if (!networkConfig.load(thinClientPath)) {
            networkConfig = null;
        }
        if (!snmpConfig.load(thinClientPath)) {
            snmpConfig = null;
        }
        if (!trackingConfig.load(thinClientPath)) {
            trackingConfig = null;
        }
        if (!syncConfig.load(thinClientPath)) {
            syncConfig = null;
        }
        if (!updateConfig.load(thinClientPath)) {
            updateConfig = null;
        }
        if (!backupConfig.load(thinClientPath)) {
            backupConfig = null;
        }

        // NOFOLLOW_LINKS makes a symbolic link at this path count as present even if its target is
        // missing. When the file is absent, changedItems becomes null rather than an empty list.
        if (Files.exists(Paths.get(thinClientPath + "/changedItems.xml", ""), LinkOption.NOFOLLOW_LINKS)) {
            changedItems = XMLMapper.fromXMLFile(thinClientPath + "/changedItems.xml", ObjectChangesList.class);
        }
        else {
            changedItems = null;
        }
    }
}
