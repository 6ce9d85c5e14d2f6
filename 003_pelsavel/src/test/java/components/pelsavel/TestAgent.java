package components.pelsavel;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.core.handler.LogHandler;
import components.pelsavel.handler.AgentHandlers;
import components.pelsavel.handler.ConfigHandler;
import components.pelsavel.interfaces.IAgentHandlers;
import components.pelsavel.manager.AgentManager;
import components.pelsavel.manager.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;

/** An agent set up in a temp folder the way Main starts it (versions, config, store, handlers), without backend and schedulers */
public class TestAgent {
	/** the running agent version, as Main reads it from version.nfo */
	public static final String VERSION = "5.1.0";
	public final ConfigHandler config;
	public final IAgentHandlers handlers;

	public TestAgent(Path dir) throws Exception {
		RuntimeUtils rtl = RuntimeUtils.getInstance();
		rtl.addPackage("pelsavel.service");
		rtl.addPackage("pelsavel.gui");
		rtl.getPackage("pelsavel.service").implementationVersion = VERSION;
		rtl.getPackage("pelsavel.service").specificationVersion = "11.12.2026";
		copy(Path.of("dist/ddl"), dir.resolve("ddl"));
		copy(Path.of("dist/templates"), dir.resolve("templates"));
		config = ConfigHandler.getNewInstance(dir.toString(), null);
		FileUtils.copy("../002_core/dist/deviceDefs", config.getSystemConfig().getDeviceDefinitionPath(), false);
		ConfigManager.setCurrentConfig(config);
		LogManager.logger = new LogHandler(config.getSystemConfig());
		ErrorHandler.logger = LogManager.logger;
		AgentManager.initInstance(false, false, true);
		handlers = AgentManager.getInstance().addAgent(new AgentHandlers(config.getAgentId()));
		handlers.setConfigHandler(config);
		config.init();
		config.loadConfig();
		config.getSystemConfig().initDirectories();
		handlers.initLicenseHandler();
		handlers.initStoreHandler();
		handlers.initHandlers(true, true, null);
	}

	private static void copy(Path from, Path to) throws Exception {
		try (var files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		}
	}
}
