package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.TonerThresholdValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Notification settings: supply order run schedule and thresholds, tray-level mails, alert attachment format
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationConfig extends LockedConfig {
    private static final long serialVersionUID = 1L;

    @ObjectPropertyChange
    private boolean doTrayLevelNotification = false;
    @ObjectPropertyChange
    private int alertsRenderer = 0;
    private TaskIntervalConfig suppliesOrderIntervalConfig = defaultOrderInterval();
    private List<TonerThresholdValue> tonerThresholdValues = new ArrayList<>();
    private SmtpConfig smtpConfig = new SmtpConfig();

    @Override
    protected int currentVersion() {
        return 1;
    }

    @Override
    public void encodePasswords() {
        smtpConfig.encodePasswords();
    }

    @Override
    public void decodePasswords(String path) {
        smtpConfig.decodePasswords(path);
    }

    private static TaskIntervalConfig defaultOrderInterval() {
        TaskIntervalConfig c = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, false);
        c.setDays(true);
        c.setHours(false);
        c.setHour(8, true);
        c.runMinute = 0;
        return c;
    }

    /**
     * Fills what an older config file lacks; true if something changed and the file should be saved
     */
    public synchronized boolean updateConfig() {
        boolean changed = false;
        if (suppliesOrderIntervalConfig == null) {
            suppliesOrderIntervalConfig = defaultOrderInterval();
            changed = true;
        }
        if (tonerThresholdValues == null) {
            tonerThresholdValues = new ArrayList<>();
            changed = true;
        }
        if (version < currentVersion()) {
            version = currentVersion();
            changed = true;
        }
        return changed;
    }

    public synchronized boolean isDoTrayLevelNotification() {
        return doTrayLevelNotification;
    }

    public synchronized void setDoTrayLevelNotification(boolean doTrayLevelNotification) {
        this.doTrayLevelNotification = doTrayLevelNotification;
    }

    public synchronized int getAlertsRenderer() {
        return alertsRenderer;
    }

    public synchronized void setAlertsRenderer(int alertsRenderer) {
        this.alertsRenderer = alertsRenderer;
    }

    public synchronized TaskIntervalConfig getSuppliesOrderIntervalConfig() {
        return suppliesOrderIntervalConfig;
    }

    public synchronized void setSuppliesOrderIntervalConfig(TaskIntervalConfig suppliesOrderIntervalConfig) {
        this.suppliesOrderIntervalConfig = suppliesOrderIntervalConfig;
    }

    public synchronized List<TonerThresholdValue> getTonerThresholdValues() {
        return tonerThresholdValues;
    }

    public synchronized void setTonerThresholdValues(List<TonerThresholdValue> tonerThresholdValues) {
        this.tonerThresholdValues = tonerThresholdValues;
    }

    /** the mail server the notification and ticket mails go out through */
    public synchronized SmtpConfig getSmtpConfig() {
        return smtpConfig;
    }

    public synchronized void setSmtpConfig(SmtpConfig smtpConfig) {
        this.smtpConfig = smtpConfig;
    }
}
