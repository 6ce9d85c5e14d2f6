package components.core.pelsavel;

import com.rabbitmq.client.AMQP;

import components.base.error.ErrorHandler;
import components.base.mapper.XMLMapper;
import components.common.rabbitmq.AmqConnection;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Outgoing sync queue of an agent to its master over RabbitMQ.
 * <p>
 * The master declares the topic exchange {@link #getExchangeName()} ("pelsavel.&lt;dealerNo&gt;.&lt;masterAgentId&gt;");
 * each agent (and the master itself) consumes the durable queue {@link #getSlaveQueueName(String)}
 * ("&lt;exchange&gt;.&lt;agentId&gt;") bound with routing key &lt;agentId&gt;. Packages go out as XML with the
 * routing key of the master, messageId = packageId and replyTo = the sending agent. Packages that wait for an
 * acknowledge stay queued and are resent until {@link #ackMessage(String)}; packages that could not be published
 * are retried by the message queue thread.
 */
public class PelsaVelSyncQueue extends AmqConnection {

    private static final long RESEND_MILLIS = 10 * 60 * 1000L;

    private static class Pending {
        PelsaVelSyncData data;
        String correlationId;
        long sentAt;
    }

    private final String dealerNo;
    private final String masterAgentId;
    private final String agentId;
    private final Logger log;
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private ScheduledExecutorService sender;

    public PelsaVelSyncQueue(String dealerNo, String masterAgentId, String agentId, Logger log) {
        this.dealerNo = dealerNo;
        this.masterAgentId = masterAgentId;
        this.agentId = agentId;
        this.log = log;
    }

    public String getExchangeName() {
        return "pelsavel." + dealerNo + "." + masterAgentId;
    }

    public String getSlaveQueueName(String agentId) {
        return getExchangeName() + "." + agentId;
    }

    /**
     * Throws if the exchange does not exist (which also closes the channel)
     */
    public void exchangeExists(String exchangeName) throws IOException {
        channel.exchangeDeclarePassive(exchangeName);
    }

    public AMQP.Queue.DeclareOk queueExists(String queueName) throws IOException {
        return channel.queueDeclarePassive(queueName);
    }

    /**
     * Declares the agent's queue and binds it to the master's exchange
     */
    public void setupSlavePelsaVelAmq(String agentId) throws IOException {
        channel.queueDeclare(getSlaveQueueName(agentId), true, false, false, null);
        channel.queueBind(getSlaveQueueName(agentId), getExchangeName(), agentId);
    }

    public void sendMessage(PelsaVelSyncData data) throws Exception {
        enqueue(data, null);
    }

    /**
     * Sends an RPC result: correlationId is the id of the remote request
     */
    public void sendDirectMessage(PelsaVelSyncData data, String correlationId) throws Exception {
        enqueue(data, correlationId);
    }

    private synchronized void enqueue(PelsaVelSyncData data, String correlationId) throws Exception {
        Pending p = new Pending();
        p.data = data;
        p.correlationId = correlationId;
        pending.put(data.packageId, p);
        if (isChannelOpen()) {
            publish(p);
            if (!data.waitForAck)
                pending.remove(data.packageId);
        }
    }

    private void publish(Pending p) throws IOException, javax.xml.stream.XMLStreamException {
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .messageId(p.data.packageId)
                .correlationId(p.correlationId)
                .replyTo(agentId)
                .contentType("application/xml")
                .deliveryMode(2)
                .build();
        channel.basicPublish(getExchangeName(), masterAgentId, props, XMLMapper.toXML(p.data));
        p.sentAt = System.currentTimeMillis();
    }

    /**
     * The master acknowledged the package with this id: it is not resent any more
     */
    public synchronized void ackMessage(String packageId) {
        if (packageId != null && pending.remove(packageId) != null)
            log.fine("Package " + packageId + " acknowledged by master " + masterAgentId);
    }

    /**
     * Drops the queued packages of an agent (a full sync follows)
     */
    public synchronized void clearMessageQueue(String agentId) {
        pending.values().removeIf(p -> agentId.equals(p.data.agentId));
    }

    public synchronized void startMessageQueue() {
        if (sender == null) {
            sender = Executors.newSingleThreadScheduledExecutor();
            sender.scheduleWithFixedDelay(this::flush, 30, 30, TimeUnit.SECONDS);
        }
    }

    public synchronized void stopMessageQueue() {
        if (sender != null) {
            sender.shutdownNow();
            sender = null;
        }
    }

    private synchronized void flush() {
        try {
            if (!isConnected() || pending.isEmpty())
                return;
            if (!isChannelOpen())
                openChannel();
            long now = System.currentTimeMillis();
            for (Iterator<Pending> it = pending.values().iterator(); it.hasNext();) {
                Pending p = it.next();
                if (p.sentAt == 0 || now - p.sentAt > RESEND_MILLIS) {
                    publish(p);
                    if (!p.data.waitForAck)
                        it.remove();
                }
            }
        } catch (Exception e) {
            ErrorHandler.handleException(log, e, false);
        }
    }
}
