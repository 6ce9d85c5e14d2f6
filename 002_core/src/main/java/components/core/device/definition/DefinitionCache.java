package components.core.device.definition;

import components.core.device.NetworkDevice;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device definitions of an agent, read from its deviceDefs folder (SystemConfig.getDeviceDefinitionPath) on first
 * use, and the manufacturer names by enterprise number (manufacturers.properties there).
 */
public class DefinitionCache {
    public static final String MANUFACTURERS_FILE = "manufacturers.properties";

    private static final Map<String, DefinitionCache> instances = new ConcurrentHashMap<>();

    private final String agentId;
    private List<DeviceDefinition> definitions;
    private Properties manufacturers;
    private final Map<String, DeviceDefinition> byDevice = new ConcurrentHashMap<>();

    private DefinitionCache(String agentId) {
        this.agentId = agentId;
    }

    public static DefinitionCache getInstance(String agentId) {
        return instances.computeIfAbsent(agentId, DefinitionCache::new);
    }

    /** Forgets the loaded definitions, so updated files are read again. */
    public synchronized void clearUpdateCache() {
        definitions = null;
        manufacturers = null;
        byDevice.clear();
    }

    private synchronized List<DeviceDefinition> load() throws IOException {
        if (definitions != null) {
            return definitions;
        }
        File dir = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath());
        List<DeviceDefinition> defs = new ArrayList<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".properties") && !n.equals(MANUFACTURERS_FILE));
        if (files != null) {
            for (File f : files) {
                defs.add(DeviceDefinition.load(f));
            }
        }
        if (defs.isEmpty()) {
            throw new IOException("No device definitions in " + dir.getAbsolutePath());
        }
        Properties m = new Properties();
        File mf = new File(dir, MANUFACTURERS_FILE);
        if (mf.exists()) {
            try (InputStream in = Files.newInputStream(mf.toPath())) {
                m.load(in);
            }
        }
        manufacturers = m;
        definitions = defs;
        return defs;
    }

    /** The definition that matches the device best; the fallback definition if no other matches. */
    public DeviceDefinition getDeviceDefinition(NetworkDevice device) throws IOException {
        String key = device.manufacturer + "|" + device.model;
        DeviceDefinition cached = byDevice.get(key);
        if (cached != null) {
            return cached;
        }
        DeviceDefinition best = null;
        int bestScore = -1;
        for (DeviceDefinition d : load()) {
            int score = d.matchScore(device);
            if (score > bestScore) {
                best = d;
                bestScore = score;
            }
        }
        if (best == null) {
            throw new IOException("No device definition for " + device.getDeviceLogEntry());
        }
        byDevice.put(key, best);
        return best;
    }

    /** Manufacturer name for a sysObjectID (by its enterprise number 1.3.6.1.4.1.N), null if unknown. */
    public synchronized String getManufacturer(String sysObjectID) throws IOException {
        load();
        String[] parts = sysObjectID.replaceFirst("^\\.", "").split("\\.");
        return parts.length > 6 ? manufacturers.getProperty(parts[6]) : null;
    }
}
