/*
 * Backup settings that add two switches to the shared backup target settings, one for including
 * the database and one for including the configuration, both on by default. The SystemConfig
 * constructor derives a file URL from the local backup path unless the agent runs as a server
 * site. Fields tagged ObjectPropertyChange feed the change tracking: buildChangesList diffs this
 * instance against an earlier copy, and syncPropertyChanges merges two change lists onto it.
 * buildGuiClone returns a copy with the password masked, and both save overloads refuse to write
 * during shutdown.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.backup.BackupTargetConfig;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.manager.AgentManager;
import components.core.manager.LockManager;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupConfig extends BackupTargetConfig {
    private static final long serialVersionUID = 1L;

    /**
     * Tagged so that the reflective diff and sync in ObjectChangesList include these fields.
     */
    @ObjectPropertyChange private boolean backupDatabase = true;
    @ObjectPropertyChange private boolean backupConfig = true;

    public BackupConfig() {
    }

    public BackupConfig(SystemConfig systemConfig) throws MalformedURLException {
        if (!AgentManager.getInstance().isServerSite()) {
            this.setBackupUncPath("FILE:///" + systemConfig.getBackupPath().replace("\\", "/"));
        }
    }

    public synchronized boolean isBackupDatabase() {
        return backupDatabase;
    }

    public synchronized void setBackupDatabase(boolean backupDatabase) {
        this.backupDatabase = backupDatabase;
    }

    public synchronized boolean isBackupConfig() {
        return backupConfig;
    }

    public synchronized void setBackupConfig(boolean backupConfig) {
        this.backupConfig = backupConfig;
    }

    /**
     * Passes null as the first argument and origConfig as the earlier state; the reflection over
     * tagged fields can throw the declared exceptions.
     */
    public ObjectChangesList buildChangesList(BackupConfig origConfig, String userId)
        throws NoSuchFieldException, SecurityException, IllegalAccessException {
        return ObjectChangesList.buildChangesList(null, origConfig, this, userId);
    }

    public BackupConfig syncPropertyChanges(
        BackupConfig origConfig, ObjectChangesList origChangeList, ObjectChangesList changedChangeList
    )
        throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        // Each list is first narrowed with getMaxChanges under the "BackupConfig" key, then the
        // changes are applied from origConfig onto this instance, which is returned for chaining.
        ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null, "BackupConfig"), this,
                changedChangeList.getMaxChanges(null, "BackupConfig"));
        return this;
    }

    /**
     * Round-trips through JSON to get a separate object, so masking the password on the copy
     * leaves this instance unchanged; a null or empty password is not replaced.
     */
    public BackupConfig buildGuiClone() throws JSONStreamException, IOException {
        String json = JSONMapper.toJSON(this);
        BackupConfig obj = JSONMapper.fromJSON(json, BackupConfig.class);
        if (!StringUtils.isNullOrEmpty(obj.getBackupPassword())) {
            obj.setBackupPassword("############");
        }
        return obj;
    }

    /**
     * Repeats the shutdown check from LockedConfig because this class extends BackupTargetConfig
     * instead of LockedConfig.
     */
    @Override
    public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
        if (LockManager.getInstance().isShutDownLock()) {
            throw new Exception("System is shutting down. Config saving is locked");
        }
        super.save(path, updateTimestamp, writeBak);
    }

    @Override
    public synchronized void save(String path, boolean crypted, boolean updateTimestamp, boolean writeBak)
        throws Exception {
        if (LockManager.getInstance().isShutDownLock()) {
            throw new Exception("System is shutting down. Config saving is locked");
        }
        super.save(path, crypted, updateTimestamp, writeBak);
    }
}
