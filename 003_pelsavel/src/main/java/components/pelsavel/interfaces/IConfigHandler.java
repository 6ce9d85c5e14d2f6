/*
 * Adds typed access to an AmqSyncConfig on top of the core config handler, with a setter overload
 * that takes an extra skipSync flag.
 */
package components.pelsavel.interfaces;

import components.core.configuration.AmqSyncConfig;

/**
 * Interface to configuration handler for thin agent
 */
public interface IConfigHandler extends components.core.interfaces.IConfigHandler {

	public AmqSyncConfig getSyncConfig();

	void setSyncConfig(AmqSyncConfig syncSettings) throws Exception;

	void setSyncConfig(AmqSyncConfig syncSettings, boolean skipSync) throws Exception;

}
