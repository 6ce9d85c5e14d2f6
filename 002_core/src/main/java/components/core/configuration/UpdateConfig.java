package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Where and whether the agent looks for software, model and licence-key updates
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateConfig extends LockedConfig {
    private static final long serialVersionUID = 1L;

    private String agentUpdateUrl = "https://update.vendor.example/update/agent";
    private String pelsaVelUpdateUrl = "https://update.vendor.example/update/pelsavel";
    private String modelUpdateUrl = "https://update.vendor.example/update/model";
    private String keyUpdateUrl = "https://update.vendor.example/update/key";
    private String jreUpdateUrl = "https://update.vendor.example/update/jre";
    private String updateLogin = "update";
    private String updatePasswd = "UPDATE_PASSWORD";
    @ObjectPropertyChange
    private boolean autoUpdateEnabled = true;
    @ObjectPropertyChange
    private boolean autoAgentUpdate = true;
    @ObjectPropertyChange
    private boolean autoModelUpdate = true;

    @Override
    protected int currentVersion() {
        return 1;
    }

    @Override
    public void encodePasswords() {
        if (!StringUtils.isNullOrEmpty(updatePasswd))
            updatePasswd = encodePassword(updatePasswd);
    }

    @Override
    public void decodePasswords(String path) {
        if (!StringUtils.isNullOrEmpty(updatePasswd))
            updatePasswd = decodePassword(updatePasswd);
    }

    public ObjectChangesList buildChangesList(UpdateConfig origConfig, String user) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        return ObjectChangesList.buildChangesList(null, origConfig, this, user);
    }

    public UpdateConfig syncPropertyChanges(UpdateConfig originalObj, ObjectChangesList origChangesList, ObjectChangesList changedChangesList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        ObjectChangesList.syncPropertyChanges(originalObj, origChangesList.getMaxChanges(null, "UpdateConfig"), this, changedChangesList.getMaxChanges(null, "UpdateConfig"));
        return this;
    }

    public synchronized String getAgentUpdateUrl() {
        return agentUpdateUrl;
    }

    public synchronized void setAgentUpdateUrl(String agentUpdateUrl) {
        this.agentUpdateUrl = agentUpdateUrl;
    }

    public synchronized String getPelsaVelUpdateUrl() {
        return pelsaVelUpdateUrl;
    }

    public synchronized void setPelsaVelUpdateUrl(String pelsaVelUpdateUrl) {
        this.pelsaVelUpdateUrl = pelsaVelUpdateUrl;
    }

    public synchronized String getModelUpdateUrl() {
        return modelUpdateUrl;
    }

    public synchronized void setModelUpdateUrl(String modelUpdateUrl) {
        this.modelUpdateUrl = modelUpdateUrl;
    }

    public synchronized String getKeyUpdateUrl() {
        return keyUpdateUrl;
    }

    public synchronized void setKeyUpdateUrl(String keyUpdateUrl) {
        this.keyUpdateUrl = keyUpdateUrl;
    }

    public synchronized String getJREUpdateUrl() {
        return jreUpdateUrl;
    }

    public synchronized void setJREUpdateUrl(String jreUpdateUrl) {
        this.jreUpdateUrl = jreUpdateUrl;
    }

    public synchronized String getUpdateLogin() {
        return updateLogin;
    }

    public synchronized void setUpdateLogin(String updateLogin) {
        this.updateLogin = updateLogin;
    }

    public synchronized String getUpdatePasswd() {
        return updatePasswd;
    }

    public synchronized void setUpdatePasswd(String updatePasswd) {
        this.updatePasswd = updatePasswd;
    }

    public synchronized boolean isAutoUpdateEnabled() {
        return autoUpdateEnabled;
    }

    public synchronized void setAutoUpdateEnabled(boolean autoUpdateEnabled) {
        this.autoUpdateEnabled = autoUpdateEnabled;
    }

    public synchronized boolean isAutoAgentUpdate() {
        return autoAgentUpdate;
    }

    public synchronized void setAutoAgentUpdate(boolean autoAgentUpdate) {
        this.autoAgentUpdate = autoAgentUpdate;
    }

    public synchronized boolean isAutoModelUpdate() {
        return autoModelUpdate;
    }

    public synchronized void setAutoModelUpdate(boolean autoModelUpdate) {
        this.autoModelUpdate = autoModelUpdate;
    }
}
