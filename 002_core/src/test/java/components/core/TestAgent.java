package components.core;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.core.configuration.AgentConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.PreferredBrands;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TrackingConfig;
import components.core.device.list.SupplyPartList;
import components.core.handler.LogHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IConfigHandler;
import components.core.interfaces.IDeviceHandler;
import components.core.interfaces.IStoreHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * One agent as the program joins it for the core tests: its configs (defaults, device definitions of
 * 002_core/dist), the core log handler, the agent registry and the network manager on this host's interfaces.
 * Handlers that live in 003_pelsavel answer with nothing.
 */
public class TestAgent {
	public static final String ID = "core-test-agent";
	private static IConfigHandler config;
	public static final Map<Class<?>, Object> configs = new HashMap<>();

	public static synchronized IConfigHandler init() throws Exception {
		if (config != null)
			return config;
		File base = Files.createTempDirectory("core-test").toFile();
		base.deleteOnExit();
		SystemConfig sys = new SystemConfig(base.getAbsolutePath());
		sys.setDeviceDefinitionPath(new File("dist/deviceDefs").getAbsolutePath());
		new File(sys.getConfigPath()).mkdirs();
		configs.put(SystemConfig.class, sys);
		configs.put(SnmpConfig.class, new SnmpConfig());
		configs.put(TrackingConfig.class, new TrackingConfig());
		configs.put(NetworkConfig.class, new NetworkConfig());
		configs.put(AgentConfig.class, new AgentConfig());
		configs.put(PreferredBrands.class, new PreferredBrands());
		configs.put(SupplyPartList.class, new SupplyPartList());
		((SnmpConfig) configs.get(SnmpConfig.class)).setDisableDeviceIconFetch(true);

		config = proxy(IConfigHandler.class, Map.of("getAgentId", ID, "getConfigPath", sys.getConfigPath()));
		IDeviceHandler devices = proxy(IDeviceHandler.class, Map.of());
		IAgentHandlers handlers = proxy(IAgentHandlers.class, Map.of("getConfigHandler", config, "getDeviceHandler", devices,
				"getStoreHandler", proxy(IStoreHandler.class, Map.of())));
		LogManager.logger = new LogHandler(sys);
		ErrorHandler.logger = LogManager.logger;
		LogHandler.getHandler(LogManager.logger).initLogSnmp();
		ConfigManager.setCurrentConfig(config);
		new AgentManager(false, false, true) {
			{
				instance = this;
				agentHandlerMap.put(ID, handlers);
			}
		};
		NetworkManager.initInstance();
		return config;
	}

	/** answers by method name, then by the object of the return type, else with nothing */
	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(TestAgent.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			if (answers.containsKey(m.getName()))
				return answers.get(m.getName());
			if (configs.containsKey(m.getReturnType()))
				return configs.get(m.getReturnType());
			return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
		});
	}
}
