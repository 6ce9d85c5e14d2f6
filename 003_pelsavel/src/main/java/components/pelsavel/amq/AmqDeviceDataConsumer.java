package components.pelsavel.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import components.base.log.LogManager;
import components.common.rabbitmq.AmqXmlConsumer;
import components.core.pelsavel.PelsaVelSyncData;
import components.pelsavel.manager.AgentManager;
import components.pelsavel.sync.PelsaVelSyncHandler;

/**
 * AMQP Consumer for thin Agent data
 *
 */
public class AmqDeviceDataConsumer extends AmqXmlConsumer<PelsaVelSyncData> {

	/**
	 * The channel number given by the creator; AmqManager passes the number of the channel this
	 * consumer is registered on.
	 */
	protected int channelNo;

	/**
	 * Initializes a new instance of the AmqDeviceDataConsumer class.
	 *
	 * @param channel
	 *            The channel the consumer is registered on
	 * @param agentId
	 *            The unique AgentId
	 * @param dealerNo
	 *            The unique Dealer no
	 * @param channelNr
	 *            The number of the channel
	 * @throws Exception
	 */
	@SuppressWarnings("boxing")
	public AmqDeviceDataConsumer(Channel channel, String agentId, String dealerNo, int channelNr) throws Exception {
		super(channel, agentId, dealerNo);
		channelNo = channelNr;
	}

	/**
	 * The checks run in a fixed order: smtpDeviceData first, then localAgentDeviceData, then
	 * remoteCommand. The generic handleReceivedData overload runs only when all three are null. A
	 * remote command always returns true; the other branches return the sync handler's result.
	 */
	@Override
	public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, PelsaVelSyncData docData) {
		if (docData.smtpDeviceData != null) {
			return PelsaVelSyncHandler.getInstance(agentId).handleReceivedData(properties, docData, docData.smtpDeviceData);
		} else if (docData.localAgentDeviceData != null) {
			return PelsaVelSyncHandler.getInstance(agentId).handleReceivedData(properties, docData, docData.localAgentDeviceData);
		} else if (docData.remoteCommand != null) {
			// The command gets the AMQP correlation id as its sessionId before it is handed to the
			// command handler.
			docData.remoteCommand.sessionId = properties.getCorrelationId();
			LogManager.logger.getLogSync().info("Received remote command: " + docData.remoteCommand.remoteCmd.name() + " from Agent: " + docData.agentId);
			AgentManager.getInstance().getAgentHandlerHolder(agentId).getCommandHandler().runRemoteCommand(docData.remoteCommand);
			return true;
		} else {
			return PelsaVelSyncHandler.getInstance(agentId).handleReceivedData(properties, docData);
		}
	}
}
