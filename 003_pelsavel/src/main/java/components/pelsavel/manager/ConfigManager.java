/*
 * Gives typed static access to the inherited currentConfig under a class-level lock; the cast
 * fails if the stored config isn't an IConfigHandler.
 */
package components.pelsavel.manager;

import components.pelsavel.interfaces.IConfigHandler;

/**
 * Thin Agent Configuration manager
 */
public class ConfigManager extends components.core.manager.ConfigManager {

	public static synchronized IConfigHandler getCurrentConfig() {
		return (IConfigHandler) currentConfig;
	}


}
