/*
 * Keeps one static AmqManager that links this agent to a master agent over RabbitMQ. initInstance
 * reads the dealer number and master agent id from the agent's sync config, builds the outgoing
 * PelsaVelSyncQueue, connects, and checks whether the master's exchange exists. If it does, the
 * slave queue is set up and a consumer is started on it. If not, a single-thread scheduler repeats
 * the same check every two minutes until it succeeds, then shuts itself down. reinitInstance stops
 * the old instance's scheduler and connections before building a new one. sendSyncData and
 * sendRPCResult stamp the sender, master and dealer fields onto outgoing data before handing it to
 * the queue.
 */
package components.pelsavel.amq;

import com.rabbitmq.client.AMQP;

import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.rabbitmq.AmqConfig;
import components.common.rabbitmq.AmqConnection;
import components.core.handler.LogHandler;
import components.core.pelsavel.PelsaVelSyncData;
import components.core.pelsavel.PelsaVelSyncQueue;
import components.pelsavel.manager.AgentManager;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Used for managing RabbitMQ configuration and communication with agent
 * components
 * 
 */
public class AmqManager {

	public final String getMasterAgentId() {
		return masterAgentId;
	}

	/**
	 * used for the agent the managerService is running on
	 */
	protected static AmqManager instance;

	/**
	 * queue used for outgoing sync data
	 */
	private PelsaVelSyncQueue outQueue = null;

	/**
	 * AMQP settings used for every connect; reinitInstance reuses them when it is passed a null
	 * config.
	 */
	private AmqConfig config = null;
	/**
	 * connection used for incoming sync data
	 */
	private AmqConnection thinConnection = null;

	/**
	 * The agent id, dealer number and master agent id are set once by initInstance; the last two
	 * come from the agent's sync config.
	 */
	private String agentId = null;
	private String dealerNo = null;
	private String masterAgentId = null;

	/**
	 * name of the message queue for local agent data</br>
	 * filled by initPelsaVelDataConsumer()
	 */
	private String pelsaVelDataQueueName = "";

	/**
	 * Volatile because the scheduler thread sets it while sendSyncData reads it on caller threads.
	 */
	protected volatile boolean masterReady = false;

	/**
	 * Static gate read by initInstance; while false, an instance is created without any queue,
	 * connection or master check.
	 */
	private static boolean initPelsaVel = true;

	/**
	 * Scheduled task that retries the same connect and exchange check as initInstance until the
	 * master exchange appears.
	 */
	private class checkMaster extends TimerTask {
		@Override
		public void run() {
			initSync();
		}

		private void initSync() {
			// True only when this run opened the connection itself, so the connection can be
			// closed again if setup does not happen.
			boolean connected = false;
			try {
				if (!instance.outQueue.isConnected()) {
					instance.outQueue.connect(config, agentId, "PelsaVel", instance.dealerNo, RuntimeUtils.getInstance().getPackage("pelsavel.service").implementationVersion + " Build: "
							+ RuntimeUtils.getInstance().getPackage("pelsavel.service").specificationVendor);
					connected = true;
				}
				if (!instance.outQueue.isChannelOpen()) {
					instance.outQueue.openChannel();
				}
			} catch (Exception ex) {
				LogHandler.getHandler(LogManager.logger).getLog().warning("Unable to Connect to RabbitMQ Server: " + instance.outQueue.getConfig().getHostName());
				LogHandler.getHandler(LogManager.logger).getLogSync().warning("Unable to Connect to RabbitMQ Server: " + instance.outQueue.getConfig().getHostName());
			}

			try {
				// An exception here is taken to mean the master exchange is not there yet, so
				// masterReady stays false and the task runs again later.
				instance.outQueue.exchangeExists(instance.outQueue.getExchangeName());
				masterReady = true;
			} catch (Exception ex) {
				LogHandler.getHandler(LogManager.logger).getLog()
						.warning("Exchange of master Agent not present. Waiting for Master: " + instance.masterAgentId + " to get ready");
				LogHandler.getHandler(LogManager.logger).getLogSync()
						.warning("Exchange of master Agent not present. Waiting for Master: " + instance.masterAgentId + " to get ready");
			}
			if (masterReady) {
				try {
					LogHandler.getHandler(LogManager.logger).getLogSync()
							.info("Exchange of master Agent : " + instance.masterAgentId + " is ready. Initializing outQueue.");
					instance.initPelsaVelSlaveQueue();
					instance.initPelsaVelDataConsumer();
					// Clearing the flag keeps the connection opened above alive for the slave
					// queue and consumer just set up.
					connected = false;
					cancel();
					// A shut-down executor cannot be reused, so the master check runs at most once
					// per instance.
					instance.scheduler.shutdownNow();
				} catch (Exception ex) {
					ErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).getLogSync(), ex);
				}
			}
			try {
				// Example: the master is absent and this run connected, so connected is still true
				// and the connection is closed until the next attempt.
				if (connected) {
					instance.outQueue.closeChannel();
					instance.outQueue.disconnect();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Acknowledges by correlation id through the outgoing queue; outQueue must already exist.
	 */
	public void ackMessage(String correlationId) {
		outQueue.ackMessage(correlationId);
	}

	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private void startMasterCheck() {
		((ScheduledThreadPoolExecutor) scheduler).setRemoveOnCancelPolicy(true);
		// First check after two minutes, then every two minutes; remove-on-cancel drops the
		// cancelled task from the executor's queue.
		scheduler.scheduleAtFixedRate(new checkMaster(), 2, 2, TimeUnit.MINUTES);
	}

	/**
	 * 
	 * @return AmqManager
	 */
	public static AmqManager getInstance() {
		return instance;
	}

	@Override
	protected void finalize() throws Throwable {
		// reinitInstance sets nofinalize after closing the connections itself, so the first
		// finalize skips a second close.
		if (nofinalize) {
			nofinalize = false;
		} else {
			closeConnection();
		}
		super.finalize();
	}

	/**
	 * after Manager service is started the first time
	 * 
	 * @param agentId
	 * @param config
	 * @return AmqManager
	 * @throws Exception
	 */
	public static AmqManager initInstance(String agentId, AmqConfig config) throws Exception {
		// Only the first call builds the instance; later calls return the existing one and ignore
		// their arguments.
		if (instance == null) {
			instance = new AmqManager();
			instance.agentId = agentId;
			instance.dealerNo = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getDealerNo();
			instance.masterAgentId = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getMasterAgentId();
			instance.config = config;

			if (initPelsaVel) {
				// The instance is already assigned at this point, so after this exception it stays
				// without an outQueue, and sendSyncData then refuses to send.
				if (StringUtils.isNullOrEmpty(instance.dealerNo) || StringUtils.isNullOrEmpty(instance.masterAgentId)) {
					throw new Exception("DealerNo or MasterAgentId not set. Unable to initialize PelsaVel Sync handling");
				} else {
					boolean connected = false;
					if (instance.outQueue != null) {
						instance.outQueue.closeChannel();
						instance.outQueue.disconnect();
						instance.outQueue = null;
					}
					instance.outQueue = new PelsaVelSyncQueue(instance.dealerNo, instance.masterAgentId, agentId, LogManager.logger.getLogSync());
					// A connection failure is only logged; the exchange check below still runs.
					try {
						if (!instance.outQueue.isConnected()) {
							instance.outQueue.connect(config, agentId, "PelsaVel", instance.dealerNo,
									RuntimeUtils.getInstance().getPackage("pelsavel.service").implementationVersion + " Build: "
											+ RuntimeUtils.getInstance().getPackage("pelsavel.service").specificationVendor);
							connected = true;
						}
						if (!instance.outQueue.isChannelOpen()) {
							instance.outQueue.openChannel();
						}
					} catch (Exception ex) {
						LogHandler.getHandler(LogManager.logger).getLogSync().warning("Unable to Connect to RabbitMQ Server: " + instance.outQueue.getConfig().getHostName());
					}

					try {
						instance.outQueue.exchangeExists(instance.outQueue.getExchangeName());
						instance.masterReady = true;
					} catch (Exception ex) {
						LogHandler.getHandler(LogManager.logger).getLogSync()
								.warning("Exchange of master Agent not present. Waiting for Master: " + instance.masterAgentId + " to get ready");
						// Missing master exchange: start the two-minute retry instead of failing.
						instance.startMasterCheck();
					}
					if (instance.masterReady) {
						// The slave queue is set up before the consumer because the consumer reads
						// from the queue named by getSlaveQueueName(agentId).
						instance.initPelsaVelSlaveQueue();
						instance.initPelsaVelDataConsumer();
						connected = false;
					}
					try {
						if (connected) {
							instance.outQueue.closeChannel();
							instance.outQueue.disconnect();
						}
					} catch (Exception ex) {
					}
				}
			}
		}
		return instance;
	}

	/**
	 * after Manager service of the <b>same</b> agent has been stopped and started again
	 * 
	 * @param agentId
	 * @param config
	 * @return AmqManager
	 * @throws Exception
	 */
	public static AmqManager reinitInstance(String agentId, AmqConfig config) throws Exception {
		// A null config falls back to the previous instance's config; with no previous instance, a
		// null config throws below.
		AmqConfig configUsed = config;
		if (instance != null) {
			if (config == null) {
				configUsed = instance.config;
			}
			instance.nofinalize = true;
			instance.scheduler.shutdownNow();
			instance.closeConnection();
		}
		if (configUsed == null) {
			throw new Exception("AmqConfig property of NULL not allowed");
		}
		// Cleared so that initInstance builds a new instance instead of returning the old one.
		instance = null;
		instance = AmqManager.initInstance(agentId, configUsed);
		return instance;
	}

	/**
	 * prepares a consumer for incoming xml data from the PelsaVel system<br/>
	 * like: SmtpDeviceData from ThinAgents
	 * 
	 * @throws Exception
	 */
	protected void initPelsaVelDataConsumer() throws Exception {
		if (StringUtils.isNullOrEmpty(dealerNo) || StringUtils.isNullOrEmpty(masterAgentId)) {
			throw new Exception("DealerNo or MasterAgentId not set. Unable to initialize PelsaVel data consumers");
		} else {
			// set the queue name as bind for the current agent
			pelsaVelDataQueueName = outQueue.getSlaveQueueName(agentId);

			// A second connection, separate from the outgoing queue's, is created once and reused;
			// only its channel is reopened on later calls.
			if (thinConnection == null) {
				thinConnection = new AmqConnection();
				if (!thinConnection.isConnected()) {
					thinConnection.connect(config, agentId, "PelsaVel", dealerNo, RuntimeUtils.getInstance().getPackage("pelsavel.service").implementationVersion + " Build: "
							+ RuntimeUtils.getInstance().getPackage("pelsavel.service").specificationVendor);
				}
			}
			if (!thinConnection.isChannelOpen()) {
				thinConnection.openChannel();
			}

			// messages are acknowledged manually (autoAck false)
			thinConnection.getChannel().basicConsume(pelsaVelDataQueueName, false, agentId, new AmqDeviceDataConsumer(thinConnection.getChannel(), agentId, dealerNo, thinConnection.getChannel().getChannelNumber()));

			LogHandler.getHandler(LogManager.logger).getLog().info("Rabbit MQ PelsaVel data consumer initialized");
			LogHandler.getHandler(LogManager.logger).getLogSync().info("Rabbit MQ PelsaVel data consumer initialized");
		}
	}

	/**
	 * Connects if needed, sets up this agent's slave queue and starts the outgoing message queue,
	 * then closes the connection only if this call opened it.
	 */
	protected void initPelsaVelSlaveQueue() throws Exception {
		boolean connected = false;
		if (StringUtils.isNullOrEmpty(dealerNo) || StringUtils.isNullOrEmpty(masterAgentId)) {
			throw new Exception("DealerNo or MasterAgentId not set. Unable to initialize PelsaVel slave data Queue");
		} else {
			try {
				if (!outQueue.isConnected()) {
					outQueue.connect(config, agentId, "PelsaVel", dealerNo, RuntimeUtils.getInstance().getPackage("pelsavel.service").implementationVersion + " Build: "
							+ RuntimeUtils.getInstance().getPackage("pelsavel.service").specificationVendor);
					connected = true;
				}
				if (!outQueue.isChannelOpen()) {
					outQueue.openChannel();
				}
			} catch (Exception ex) {
				// Failure is only logged; queue setup is still attempted on whatever connection
				// state exists.
				LogHandler.getHandler(LogManager.logger).getLogSync().warning("Unable to Connect to RabbitMQ Server: " + outQueue.getConfig().getHostName());
			}

			outQueue.setupSlavePelsaVelAmq(agentId);
			outQueue.startMessageQueue();

			try {
				if (connected) {
					outQueue.closeChannel();
					outQueue.disconnect();
				}
			} catch (Exception ex) {
			}
			LogHandler.getHandler(LogManager.logger).getLog().info("PelsaVel slave data queue: " + outQueue.getSlaveQueueName(agentId) + " successfully initialized");
			LogHandler.getHandler(LogManager.logger).getLogSync().info("PelsaVel slave data queue: " + outQueue.getSlaveQueueName(agentId) + " successfully initialized");
		}
	}

	/**
	 * Reports whether the master's slave queue has at least one consumer; any exception, including
	 * a missing queue, yields false.
	 */
	public boolean hasConsumer() throws Exception {
		try {
			AMQP.Queue.DeclareOk ok = outQueue.queueExists(outQueue.getSlaveQueueName(masterAgentId));
			if (ok.getConsumerCount() > 0) {
				return true;
			}
		} catch (Exception err) {
		}

		return false;
	}

	/**
	 * 
	 * @return outgoing Queue
	 */
	public PelsaVelSyncQueue getQueue() {
		return outQueue;
	}

	private boolean nofinalize = false;

	@SuppressWarnings("boxing")
	public void closeConnection() throws Exception {
		if (instance.outQueue != null) {
			instance.outQueue.stopMessageQueue();
			instance.outQueue.closeChannel();
			instance.outQueue.disconnect();
		}

		if (instance.thinConnection != null) {
			instance.thinConnection.closeChannel();
			instance.thinConnection.disconnect();
		}
	}

	boolean testDoubleConsumer = true;

	/**
	 * @return AMQ connection status
	 */
	public boolean isConnected() {
		// False when there is no queue or no connection yet, so callers can ask before
		// initialization.
		boolean result = false;
		if (outQueue != null && outQueue.getConnection() != null) {
			result = outQueue.isConnected();
		}
		return result;
	}

	/**
	 * sends sync data to the output queue to be send to other agents
	 * 
	 * @param syncData
	 * @param byGUI
	 * @throws Exception
	 */
	public void sendSyncData(PelsaVelSyncData syncData, boolean byGUI) throws Exception {
		// outQueue is null when initInstance stopped on a missing dealer number or master agent
		// id.
		if (outQueue == null) {
			LogHandler.getHandler(LogManager.logger).getLog()
					.warning("Outgoing Queue not initialized. Skipping Sync of device data (DealerNo or MasterAgentId not set?)");
			LogHandler.getHandler(LogManager.logger).getLogSync()
					.warning("Outgoing Queue not initialized. Skipping Sync of device data (DealerNo or MasterAgentId not set?)");
			throw new LoggedException("Outgoing Queue not initialized. Skipping Sync of device data (DealerNo or MasterAgentId not set?)");
		} else {
			// Both master and target are set to the master agent id, so every message from this
			// agent is addressed to its master.
			syncData.masterAgentId = masterAgentId;
			syncData.targetAgentId = masterAgentId;
			syncData.agentId = agentId;
			syncData.dealerNo = dealerNo;
			outQueue.sendMessage(syncData);
			// The message has already been passed to the queue; if the master is not ready,
			// callers with byGUI set get an exception, while other callers only get log entries.
			if (!instance.masterReady) {
				LogHandler.getHandler(LogManager.logger).getLog()
						.warning("Exchange of master Agent: " + instance.masterAgentId + " not present. Syncdata not send!");
				LogHandler.getHandler(LogManager.logger).getLogSync()
						.warning("Exchange of master Agent: " + instance.masterAgentId + " not present. Syncdata not send!");
				if (byGUI)
					throw new LoggedException("Exchange of master Agent: " + instance.masterAgentId + " not present. Syncdata not send!");
			}
		}
	}

	/**
	 * sends result data after a remote command to the outqueue
	 * 
	 * @param syncData
	 * @param correlationId
	 * @throws Exception
	 */
	public void sendRPCResult(PelsaVelSyncData syncData, String correlationId) throws Exception {
		syncData.masterAgentId = masterAgentId;
		syncData.targetAgentId = masterAgentId;
		syncData.agentId = agentId;
		syncData.dealerNo = dealerNo;
		// The correlation id ties the result to its request; AmqDeviceDataConsumer stores an
		// incoming command's correlation id as its sessionId.
		outQueue.sendDirectMessage(syncData, correlationId);
	}
}
