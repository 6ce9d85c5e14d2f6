package components.common.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * One connection to the RabbitMQ broker with one channel
 */
public class AmqConnection {
	protected AmqConfig config = null;
	protected Connection connection = null;
	protected Channel channel = null;

	/**
	 * connects to the broker; agentId, app, dealerNo and version are shown as client properties
	 */
	public void connect(AmqConfig config, String agentId, String app, String dealerNo, String version) throws IOException, TimeoutException {
		this.config = config;
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(config.getHostName());
		factory.setPort(config.getPort());
		factory.setVirtualHost(config.getVirtualHost());
		factory.setUsername(config.getUserName());
		factory.setPassword(config.getPassword());
		factory.getClientProperties().put("agentId", agentId);
		factory.getClientProperties().put("application", app);
		factory.getClientProperties().put("dealerNo", dealerNo);
		factory.getClientProperties().put("version", version);
		connection = factory.newConnection(app + " " + agentId);
	}

	public boolean isConnected() {
		return connection != null && connection.isOpen();
	}

	public void disconnect() throws IOException {
		if (isConnected()) connection.close();
		connection = null;
	}

	public void openChannel() throws IOException {
		channel = connection.createChannel();
	}

	public boolean isChannelOpen() {
		return channel != null && channel.isOpen();
	}

	public void closeChannel() throws IOException, TimeoutException {
		if (isChannelOpen()) channel.close();
		channel = null;
	}

	public Channel getChannel() {
		return channel;
	}

	public Connection getConnection() {
		return connection;
	}

	public AmqConfig getConfig() {
		return config;
	}
}
