package components.pelsavel.interfaces;

import components.pelsavel.store.AgentStore;

/**
 * Interface to database store handler
 */
public interface IStoreHandler extends components.core.interfaces.IStoreHandler {

	/**
	 * Gives the store as this package's AgentStore type.
	 */
	public AgentStore getStore();

}
