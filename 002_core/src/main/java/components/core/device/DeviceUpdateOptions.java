package components.core.device;

import java.lang.reflect.Field;

/**
 * What an SNMP update of a device fetches.
 */
public class DeviceUpdateOptions {

    public boolean validateMac = false;
    public boolean validateMacExists = false;
    public boolean type = false;
    public boolean macAddress = false;
    public boolean description = false;
    public boolean printerDescription = false;
    public boolean toners = false;
    public boolean tonerLevels = false;
    public boolean counters = false;
    public boolean inputTrays = false;
    public boolean outputTrays = false;
    public boolean inputtrayLevels = false;
    public boolean outputtrayLevels = false;
    public boolean covers = false;
    public boolean coverStatus = false;
    public boolean console = false;
    public boolean status = false;
    public boolean alerts = false;
    public boolean client = false;
    public boolean setManagement = false;

    /** anything to fetch at all (the validation flags alone fetch nothing) */
    public boolean any() {
        return type || macAddress || description || printerDescription || toners || tonerLevels || counters || inputTrays || outputTrays
                || inputtrayLevels || outputtrayLevels || covers || coverStatus || console || status || alerts || client || setManagement;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Field f : DeviceUpdateOptions.class.getFields()) {
            try {
                if (f.getBoolean(this)) {
                    sb.append(sb.length() > 0 ? "," : "").append(f.getName());
                }
            } catch (IllegalAccessException e) {
                sb.append(f.getName()).append("=?");
            }
        }
        return "[" + sb + "]";
    }
}
