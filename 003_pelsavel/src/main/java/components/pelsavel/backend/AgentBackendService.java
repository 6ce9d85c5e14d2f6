package components.pelsavel.backend;

import components.base.log.LogManager;
import components.core.backend.IBackendService;
import components.core.configuration.NetworkConfig;
import components.core.manager.ConfigManager;
import components.pelsavel.backend.rest.NetworkJSON;

import java.util.Collections;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Jetty backend of the agent: serves the REST servlets on the configured ports
 */
public class AgentBackendService implements IBackendService {
	private static AgentBackendService instance;

	public AgentLogin backendLogin = new AgentLogin();
	public boolean isRunning = false;
	public boolean restartService = false;
	public String runUpdate = null;
	public String updateType = null;
	public String updateVersion = null;
	public String updateBuild = null;

	private Server server;

	private AgentBackendService() {
	}

	public static synchronized AgentBackendService getInstance() {
		if (instance == null) {
			instance = new AgentBackendService();
		}
		return instance;
	}

	public void initServer() throws Exception {
		NetworkConfig networkConfig = ConfigManager.getCurrentConfig().getNetworkConfig();
		Server newServer = new Server();
		if (networkConfig.isServerPortEnabled()) {
			ServerConnector http = new ServerConnector(newServer);
			http.setPort(networkConfig.getServerPort());
			newServer.addConnector(http);
		}
		if (networkConfig.isSecureServerPortEnabled()) {
			// keystore from the certs folder, password by the JSSE property
			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setKeyStorePath(ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/keystore.p12");
			ssl.setKeyStorePassword(System.getProperty("javax.net.ssl.keyStorePassword", ""));
			ServerConnector https = new ServerConnector(newServer, ssl);
			https.setPort(networkConfig.getSecureServerPort());
			newServer.addConnector(https);
		}

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new NetworkJSON(backendLogin)), "/network/*");

		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
		// -nologin is handled by AgentLoginService.login: a known login name is accepted without its password
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/*");
		mapping.setConstraint(constraint);
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		security.setLoginService(new AgentLoginService());
		security.setAuthenticator(new BasicAuthenticator());
		security.setConstraintMappings(Collections.singletonList(mapping));
		context.setSecurityHandler(security);

		newServer.setHandler(context);
		server = newServer;
	}

	public void startServer() throws Exception {
		server.start();
		isRunning = true;
		LogManager.logger.getLog().info("Backend started on port " + ConfigManager.getCurrentConfig().getNetworkConfig().getServerPort());
	}

	public void joinServer() throws InterruptedException {
		server.join();
	}

	public boolean isStarted() {
		return server != null && server.isStarted();
	}

	public void stopServer() throws Exception {
		isRunning = false;
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Stops the service and remembers the update (or restart) to run after the stop
	 */
	@Override
	public void stopServer(String updatePath, String version, String build, String updateType) throws Exception {
		this.runUpdate = updatePath;
		this.updateVersion = version;
		this.updateBuild = build;
		this.updateType = updateType;
		this.restartService = "restartservice".equals(updateType);
		stopServer();
	}

	/**
	 * Rebuilds the server with the current ports; the joining main thread continues with the new one
	 */
	public void restartServer() throws Exception {
		Server old = server;
		initServer();
		old.stop();
		startServer();
	}
}
