package components.core.device.alerts;

import components.base.log.LogManager;
import components.core.manager.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Alert location texts (vendor codes of prtAlertLocation) read from the alert sets folder: each
 * {@code <alertSetsPath>/*.csv} holds lines {@code location;description}.
 */
public class AlertSetFixes {

    private static final Map<Integer, String> alertLocations = new ConcurrentHashMap<Integer, String>();

    /** (re)reads the alert locations of all alert sets */
    public static void buildAlertLocations() throws IOException {
        File[] files = new File(ConfigManager.getCurrentConfig().getSystemConfig().getAlertSetsPath()).listFiles((dir, name) -> name.toLowerCase().endsWith(".csv"));
        Map<Integer, String> read = new ConcurrentHashMap<Integer, String>();
        if (files != null) {
            for (File f : files) {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split(";", 2);
                    if (parts.length == 2) {
                        try {
                            read.put(Integer.parseInt(parts[0].trim()), parts[1].trim());
                        } catch (NumberFormatException e) {
                            // header or comment line
                        }
                    }
                }
            }
        }
        alertLocations.clear();
        alertLocations.putAll(read);
        LogManager.logger.getLog().info("Alert locations loaded: " + alertLocations.size());
    }

    /** text of an alert location, null if unknown */
    public static String getAlertLocation(int location) {
        return alertLocations.get(location);
    }
}
