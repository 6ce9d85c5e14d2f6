package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.core.device.definition.DeviceDefinition;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Paper input tray of a printer (Printer-MIB prtInputTable) and its low / empty notification state.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InputTray implements Serializable {
    private static final long serialVersionUID = 1L;

    public String trayId;
    public String deviceId;
    public int trayIndex;
    public String trayDesc;
    public String trayName;
    public String trayMediaName;
    /** prtInputMaxCapacity; -1 other, -2 unknown */
    public int trayMaxLevel = -2;
    /** prtInputCurrentLevel; -1 other, -2 unknown, -3 at least one sheet */
    public int trayLevel = -2;
    public int trayPercentLevel = -99999;
    /** percent at or below which the tray is low */
    public int trayLowLevel = 20;
    public boolean trayLowReported = false;
    public boolean trayEmptyReported = false;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp trayLowReportedTime;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp trayEmptyReportedTime;

    /** percent level from the current and max level; a refilled tray may be reported again */
    public void calcTrayLevel(NetworkDevice device, DeviceDefinition deviceDefinition) {
        if (device != null) {
            deviceId = device.deviceId;
        }
        if (trayLevel >= 0 && trayMaxLevel > 0) {
            trayPercentLevel = (int) Math.min(100, Math.round(trayLevel * 100.0 / trayMaxLevel));
        } else if (trayLevel == 0) {
            trayPercentLevel = 0;
        } else {
            trayPercentLevel = -99999;
        }
        if (trayPercentLevel > trayLowLevel || trayLevel == -3) {
            trayLowReported = false;
            trayLowReportedTime = null;
        }
        if (trayPercentLevel != 0) {
            trayEmptyReported = false;
            trayEmptyReportedTime = null;
        }
    }

    public boolean needsLowLevelNotify() {
        return !trayLowReported && trayPercentLevel > 0 && trayPercentLevel <= trayLowLevel;
    }

    public boolean needsEmptyLevelNotify() {
        return !trayEmptyReported && trayPercentLevel == 0;
    }
}
