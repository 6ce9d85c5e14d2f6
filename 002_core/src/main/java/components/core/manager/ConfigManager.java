package components.core.manager;

import components.core.interfaces.IConfigHandler;

/**
 * Holds the configuration of the agent this process runs as
 */
public class ConfigManager {

    protected static IConfigHandler currentConfig;

    public static synchronized IConfigHandler getCurrentConfig() {
        return currentConfig;
    }

    public static synchronized void setCurrentConfig(IConfigHandler config) {
        currentConfig = config;
    }
}
