package components.common.rabbitmq;

/**
 * Connection settings of the RabbitMQ broker
 */
public class AmqConfig {
	private String hostName = "localhost";
	private int port = 5672;
	private String virtualHost = "/";
	private String userName = "guest";
	private String password = "guest";

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public String getVirtualHost() {
		return virtualHost;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
