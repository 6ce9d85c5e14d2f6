/*
 * Narrows the inherited agent handler contract so that every store, device and config accessor
 * returns the pelsavel interface type instead of the core one, through covariant overrides.
 */
package components.pelsavel.interfaces;

import components.common.configuration.DatabaseConfig;

/**
 * Interface to Thin Agent Handler
 */
public interface IAgentHandlers extends components.core.interfaces.IAgentHandlers {

	/**
	 * Each store handler overload below differs only by its lookup key: none, a numeric id, or a
	 * DatabaseConfig.
	 */
	@Override
	IStoreHandler initStoreHandler() throws Exception;

	@Override
	IStoreHandler createStoreHandler() throws Exception;

	@Override
	IStoreHandler initStoreHandler(long id) throws Exception;

	@Override
	IStoreHandler initStoreHandler(DatabaseConfig config) throws Exception;

	@Override
	IStoreHandler getStoreHandler(DatabaseConfig config) throws Exception;

	@Override
	IStoreHandler getStoreHandler() throws Exception;

	@Override
	IStoreHandler getStoreHandler(long id) throws Exception;

	@Override
	IDeviceHandler getDeviceHandler();

	@Override
	IConfigHandler getConfigHandler();


}
