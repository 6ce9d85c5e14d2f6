package components.core.device.definition;

import components.core.device.NetworkDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A device definition file (deviceDefs/*.properties): which OID holds which datum of a device, and which devices it is
 * for (match.manufacturer / match.model, regular expressions). A definition without match keys is the fallback.
 * Table columns are given without index: the printer's hrDeviceIndex and the row index follow them.
 */
public class DeviceDefinition {
    private final Properties values;
    private final Pattern manufacturer;
    private final Pattern model;

    private DeviceDefinition(Properties values) {
        this.values = values;
        this.manufacturer = pattern(values.getProperty("match.manufacturer"));
        this.model = pattern(values.getProperty("match.model"));
    }

    private static Pattern pattern(String regex) {
        return regex == null || regex.trim().isEmpty() ? null : Pattern.compile(regex.trim(), Pattern.CASE_INSENSITIVE);
    }

    /** Reads a definition file; throws if it is unreadable or a match expression or OID is broken. */
    public static DeviceDefinition load(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            p.load(in);
        }
        for (String key : p.stringPropertyNames()) {
            String v = p.getProperty(key).trim();
            if (!key.startsWith("match.") && v.startsWith(".") && !v.matches("(\\.\\d+)+")) {
                throw new IOException(String.format("Invalid OID for %s in %s: %s", key, file.getName(), v));
            }
        }
        try {
            return new DeviceDefinition(p);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid match expression in " + file.getName() + ": " + e.getMessage(), e);
        }
    }

    /** OID (or value) of a datum, null if the definition has none. */
    public String get(String datum) {
        String v = values.getProperty(datum);
        if (v == null || v.trim().isEmpty()) {
            return null;
        }
        return v.trim().matches("\\d+(\\.\\d+)+") ? "." + v.trim() : v.trim();
    }

    /** Number of supplies the device model has, 0 if unknown. */
    public int getExpectedSupplies() {
        String v = get("expectedSupplies");
        return v == null ? 0 : Integer.parseInt(v);
    }

    /** -1 if the definition is not for this device, else the number of match keys it fulfils (0 = fallback). */
    int matchScore(NetworkDevice device) {
        int score = 0;
        for (Object[] m : new Object[][] { { manufacturer, device.manufacturer }, { model, device.model } }) {
            if (m[0] != null) {
                if (m[1] == null || !((Pattern) m[0]).matcher((String) m[1]).find()) {
                    return -1;
                }
                score++;
            }
        }
        return score;
    }
}
