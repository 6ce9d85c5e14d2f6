package components.core.device;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.core.device.alerts.AlertSetFixes;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An alert of a printer (Printer-MIB prtAlertTable).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.PUBLIC_ONLY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class DeviceAlert implements Serializable {
    private static final long serialVersionUID = 1L;

    public int alertId;
    public String deviceId;
    public int alertIndex;
    public int alertCode;
    public int alertGroup;
    public int alertGroupIndex;
    public int alertLocation;
    /** severity, see {@link AlertServerityLevels} */
    public int alertLevel;
    public int alertTrainingLevel;
    public String alertDescription;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp alertRealTime;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;
    /** update rounds the alert was no longer reported by the device */
    public int missingRounds = 0;

    protected transient NetworkDevice parent;

    protected DeviceAlert() {
    }

    public DeviceAlert(NetworkDevice parent) {
        this.parent = parent;
        if (parent != null) {
            deviceId = parent.deviceId;
        }
    }

    public void setParent(NetworkDevice device) {
        parent = device;
    }

    /** same alert condition (code, sub unit and location) */
    public boolean sameAlert(DeviceAlert a) {
        return a.alertCode == alertCode && a.alertGroup == alertGroup && a.alertGroupIndex == alertGroupIndex && a.alertLocation == alertLocation;
    }

    public String alertCodeDesc() {
        return AlertCodes.get(alertCode).getDisplayValue();
    }

    public String alertLevelDesc() {
        return AlertServerityLevels.get(alertLevel).getDisplayValue();
    }

    /** the sub unit the alert belongs to, with the supply or tray name where the device knows it */
    public String getSubUnitDesc() {
        String desc = AlertGroups.get(alertGroup).getDisplayValue() + " " + alertGroupIndex;
        String location = AlertSetFixes.getAlertLocation(alertLocation);
        if (location != null) {
            desc += " - " + location;
        }
        if (parent != null && parent.printDevice != null) {
            if (alertGroup == AlertGroups.markerSupplies.getValue()) {
                Toner t = parent.printDevice.toners.getByIndex(alertGroupIndex);
                if (t != null) return desc + " (" + t.tonerDescription + ")";
            } else if (alertGroup == AlertGroups.input.getValue()) {
                InputTray t = parent.printDevice.inputTrays.getByIndex(alertGroupIndex);
                if (t != null) return desc + " (" + t.trayDesc + ")";
            }
        }
        return desc;
    }

    @Override
    public String toString() {
        return String.format("Alert %s %s: %s [%s, %d]", alertCodeDesc(), alertLevelDesc(), alertDescription, AlertGroups.get(alertGroup).getDisplayValue(), alertGroupIndex);
    }
}
