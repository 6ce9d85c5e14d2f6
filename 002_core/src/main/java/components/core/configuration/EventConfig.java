/*
 * Event-generation settings: on/off switches for several kinds of event, levels for inconsistent
 * and suppressed events, and a day threshold for not-accessible events. Every field carries
 * ObjectPropertyChange, so buildChangesList can diff this instance against an earlier copy and
 * syncPropertyChanges can merge two change lists onto it under the "EventConfig" key. The
 * accessors are synchronized per instance. It extends ConfigBase directly, so saving has no
 * shutdown check.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventConfig extends ConfigBase {
    private static final long serialVersionUID = 1L;

    /**
     * Reports schema version 0 to the base class.
     */
    protected int currentVersion() {
        return 0;
    }

    /**
     * Both levels default to 2, and the setters apply no range check, so any int is stored as
     * given.
     */
    @ObjectPropertyChange private boolean inconsistentEvents = false;
    @ObjectPropertyChange private int inconsistentEventsLevel = 2;

    @ObjectPropertyChange private boolean suppressedEvents = true;
    @ObjectPropertyChange private int suppressedEventsLevel = 2;

    @ObjectPropertyChange private boolean validationEvents = false;

    @ObjectPropertyChange private boolean notAccessibleEvents = true;
    /**
     * The threshold defaults to 14 days; the setter accepts any value, zero and negative numbers
     * included.
     */
    @ObjectPropertyChange private int notAccessibleDays = 14;

    @ObjectPropertyChange private boolean deviceEvents = false;

    public synchronized boolean isInconsistentEvents() {
        return inconsistentEvents;
    }

    public synchronized void setInconsistentEvents(boolean inconsistentEvents) {
        this.inconsistentEvents = inconsistentEvents;
    }

    public synchronized int getInconsistentEventsLevel() {
        return inconsistentEventsLevel;
    }

    public synchronized void setInconsistentEventsLevel(int inconsistentEventsLevel) {
        this.inconsistentEventsLevel = inconsistentEventsLevel;
    }

    public synchronized boolean isSuppressedEvents() {
        return suppressedEvents;
    }

    public synchronized void setSuppressedEvents(boolean suppressedEvents) {
        this.suppressedEvents = suppressedEvents;
    }

    public synchronized int getSuppressedEventsLevel() {
        return suppressedEventsLevel;
    }

    public synchronized void setSuppressedEventsLevel(int suppressedEventsLevel) {
        this.suppressedEventsLevel = suppressedEventsLevel;
    }

    public synchronized boolean isValidationEvents() {
        return validationEvents;
    }

    public synchronized void setValidationEvents(boolean validationEvents) {
        this.validationEvents = validationEvents;
    }

    public synchronized boolean isNotAccessibleEvents() {
        return notAccessibleEvents;
    }

    public synchronized void setNotAccessibleEvents(boolean notAccessibleEvents) {
        this.notAccessibleEvents = notAccessibleEvents;
    }

    public synchronized int getNotAccessibleDays() {
        return notAccessibleDays;
    }

    public synchronized void setNotAccessibleDays(int notAccessibleDays) {
        this.notAccessibleDays = notAccessibleDays;
    }

    public synchronized boolean isDeviceEvents() {
        return deviceEvents;
    }

    public synchronized void setDeviceEvents(boolean deviceEvents) {
        this.deviceEvents = deviceEvents;
    }

    /**
     * Passes null as the first argument, origConfig as the earlier state and this instance as the
     * changed state, with userId passed along to the diff.
     */
    public ObjectChangesList buildChangesList(EventConfig origConfig, String userId)
        throws NoSuchFieldException, SecurityException, IllegalAccessException {
        return ObjectChangesList.buildChangesList(null, origConfig, this, userId);
    }

    public EventConfig syncPropertyChanges(
        EventConfig origConfig, ObjectChangesList origChangeList, ObjectChangesList changedChangeList
    )
        throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        // Each list is narrowed with getMaxChanges under the "EventConfig" key before the changes
        // are applied from origConfig onto this instance, which is then returned.
        ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null, "EventConfig"), this,
                changedChangeList.getMaxChanges(null, "EventConfig"));
        return this;
    }

    /**
     * No-op, since no field here holds a password.
     */
    public void encodePasswords() {
    }

    public void decodePasswords(String path) {
    }
}
