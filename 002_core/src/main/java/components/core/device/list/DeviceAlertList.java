package components.core.device.list;

import components.core.configuration.SnmpConfig;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.AlertGroups;
import components.core.manager.AgentManager;
import components.snmp.SnmpRequest;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Current alerts of one device.
 */
public class DeviceAlertList extends ArrayList<DeviceAlert> {
    private static final long serialVersionUID = 1L;

    private transient NetworkDevice parent;

    public DeviceAlertList() {
    }

    public DeviceAlertList(NetworkDevice parent) {
        this.parent = parent;
    }

    public void setParent(NetworkDevice device) {
        parent = device;
        for (DeviceAlert a : this) {
            a.setParent(device);
            a.deviceId = device.deviceId;
        }
    }

    public DeviceAlert getSame(DeviceAlert alert) {
        for (DeviceAlert a : this) {
            if (a.sameAlert(alert)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Merges freshly fetched alerts: new ones are added, known ones stay, the ones the device no longer reports are
     * removed. With {@code keepRounds} supply and waste alerts (which printers drop and raise again) are only removed
     * after SnmpConfig keepSupplyAlertRounds / keepWasteAlertRounds missing rounds.
     * @return true if the list changed
     */
    public boolean updateAlerts(DeviceAlertList fetched, String agentId, SnmpRequest request, boolean keepRounds, DeviceDefinition deviceDefinition, Logger log) {
        boolean changed = false;
        Timestamp now = new Timestamp(System.currentTimeMillis());
        SnmpConfig cfg = keepRounds ? AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig() : null;
        for (Iterator<DeviceAlert> it = iterator(); it.hasNext();) {
            DeviceAlert a = it.next();
            if (fetched.getSame(a) != null) {
                a.missingRounds = 0;
                continue;
            }
            a.missingRounds++;
            int keep = 0;
            if (cfg != null) {
                if (a.alertGroup == AlertGroups.markerSupplies.getValue()) {
                    keep = cfg.getKeepSupplyAlertRounds();
                } else if (a.alertGroup == AlertGroups.marker.getValue() || a.alertGroup == AlertGroups.output.getValue()) {
                    keep = cfg.getKeepWasteAlertRounds();
                }
            }
            if (a.missingRounds > keep) {
                if (log != null) log.fine("Alert cleared on device " + a.deviceId + ": " + a);
                it.remove();
                changed = true;
            }
        }
        for (DeviceAlert f : fetched) {
            if (getSame(f) == null) {
                if (parent != null) {
                    f.setParent(parent);
                    f.deviceId = parent.deviceId;
                }
                if (f.alertRealTime == null) f.alertRealTime = now;
                f.recordTimestamp = now;
                if (log != null) log.fine("New alert on device " + f.deviceId + ": " + f);
                add(f);
                changed = true;
            }
        }
        return changed;
    }
}
