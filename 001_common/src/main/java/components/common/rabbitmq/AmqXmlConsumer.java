package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;

import javax.xml.bind.JAXBContext;

/**
 * Consumer of XML messages, unmarshalled into T (the type argument of the subclass).
 * A message is acknowledged when the subclass handled it, else rejected.
 */
public abstract class AmqXmlConsumer<T> extends DefaultConsumer {
	protected String agentId;
	private final Class<T> type;
	private final JAXBContext context;

	@SuppressWarnings("unchecked")
	public AmqXmlConsumer(Channel channel, String agentId, String dealerNo) throws Exception {
		super(channel);
		this.agentId = agentId;
		type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		context = JAXBContext.newInstance(type);
	}

	public abstract boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, T data);

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		boolean handled = false;
		try {
			T data = type.cast(context.createUnmarshaller().unmarshal(new ByteArrayInputStream(body)));
			handled = handleDelivery(envelope, properties, data);
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
		}
		if (handled) {
			getChannel().basicAck(envelope.getDeliveryTag(), false);
		} else {
			getChannel().basicNack(envelope.getDeliveryTag(), false, false);
		}
	}
}
