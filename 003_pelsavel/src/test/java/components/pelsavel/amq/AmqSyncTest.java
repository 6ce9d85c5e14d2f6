package components.pelsavel.amq;

import static org.junit.jupiter.api.Assertions.*;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.common.rabbitmq.AmqConfig;
import components.core.contacts.Location;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.interfaces.CommandEnum;
import components.core.interfaces.ICommandHandler;
import components.core.manager.NetworkManager;
import components.core.pelsavel.PelsaVelSyncData;
import components.core.snmp.SnmpCore;
import components.core.sync.RemoteCommand;
import components.pelsavel.TestAgent;
import components.pelsavel.handler.ConfigHandler;
import components.pelsavel.interfaces.IAgentHandlers;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent (set up as Main does) against the RabbitMQ broker on localhost; the test plays the master.
 */
class AmqSyncTest {

	@TempDir
	static Path dir;
	static ConfigHandler config;
	static IAgentHandlers agent;

	@BeforeAll
	static void startAgent() throws Exception {
		TestAgent test = new TestAgent(dir);
		config = test.config;
		agent = test.handlers;
		LogManager.logger.initLogSync();
	}

	private static PelsaVelSyncData receive(BlockingQueue<byte[]> queue) throws Exception {
		byte[] body = queue.poll(20, TimeUnit.SECONDS);
		assertNotNull(body, "nothing from the agent");
		return XMLMapper.fromXML(new ByteArrayInputStream(body), PelsaVelSyncData.class);
	}

	@Test
	void syncRoundTripWithTheMaster() throws Exception {
		String agentId = config.getAgentId();
		NetworkDevice device = new NetworkDevice(agentId);
		device.deviceId = "dev-1";
		device.initPrintDevice();
		Toner toner = new Toner(device);
		toner.tonerId = "toner-1";
		toner.isTonerOrdered = true;
		device.printDevice.toners.add(toner);
		agent.getDeviceHandler().addDevice(device);

		config.getSyncConfig().setDealerNo("4711");
		config.getSyncConfig().setMasterAgentId("master-t");
		try (Connection connection = new ConnectionFactory().newConnection()) {
			Channel master = connection.createChannel();
			String exchange = "pelsavel.4711.master-t";
			master.exchangeDeclare(exchange, "topic", true);
			master.queueDeclare(exchange + ".master-t", true, false, false, null);
			master.queueBind(exchange + ".master-t", exchange, "master-t");
			master.queuePurge(exchange + ".master-t");
			BlockingQueue<byte[]> up = new LinkedBlockingQueue<>();
			BlockingQueue<String> replies = new LinkedBlockingQueue<>();
			master.basicConsume(exchange + ".master-t", true, (tag, d) -> {
				up.add(d.getBody());
				replies.add(String.valueOf(d.getProperties().getCorrelationId()));
			}, tag -> { });

			AmqManager.initInstance(agentId, new AmqConfig());

			// remote command Syncfull: the agent sends its device with all its data
			PelsaVelSyncData command = new PelsaVelSyncData("cmd-1");
			command.remoteCommand = new RemoteCommand();
			command.remoteCommand.remoteCmd = CommandEnum.Syncfull;
			master.basicPublish(exchange, agentId, null, XMLMapper.toXML(command));
			PelsaVelSyncData sync = receive(up);
			assertEquals("null", replies.take());
			assertTrue(sync.fullSync);
			assertEquals(agentId, sync.agentId);
			assertEquals("master-t", sync.targetAgentId);
			assertEquals("dev-1", sync.smtpDeviceData.deviceId);
			assertEquals(6, sync.agentLocation.contactType);

			// a supply command with a session id is answered by an RPC reply carrying the changed device
			command.remoteCommand.remoteCmd = CommandEnum.ResetSupplyOrder;
			command.remoteCommand.deviceId = "dev-1";
			command.remoteCommand.tonerId = "toner-1";
			master.basicPublish(exchange, agentId, new AMQP.BasicProperties.Builder().correlationId("session-1").build(), XMLMapper.toXML(command));
			PelsaVelSyncData reply = receive(up);
			assertEquals("session-1", replies.take());
			assertEquals(CommandEnum.ResetSupplyOrder, reply.remoteCommand.remoteCmd);
			assertFalse(reply.smtpDeviceData.printDevice.toners.getById("toner-1").isTonerOrdered);

			// a base package of the master: the agent takes over the master's sync times
			PelsaVelSyncData base = new PelsaVelSyncData("base-1");
			base.agentLocation = (Location) agent.getContactHandler().getLocations().get(0);
			base.lastUpSync = sync.syncTimestamp;
			base.syncTimestamp = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
			master.basicPublish(exchange, agentId, null, XMLMapper.toXML(base));
			for (int i = 0; i < 100 && !base.syncTimestamp.equals(config.getTasksRunned().getLastDownSync()); i++)
				Thread.sleep(100);
			assertEquals(base.syncTimestamp, config.getTasksRunned().getLastDownSync());
			assertEquals(sync.syncTimestamp, config.getTasksRunned().getLastSync());
		}
	}

	@Test
	void commandDispatch() throws Exception {
		ICommandHandler commands = agent.getCommandHandler();
		assertEquals("invalid command", commands.runCmd(CommandEnum.RunNetworkSearch, null, null, null, true));
		assertEquals("", commands.runCmd(CommandEnum.OrderSupply, "no-such-device", "t", null, true));
		assertEquals("success", commands.runCmd(CommandEnum.SendLogFiles, null, null, null, true));
		assertTrue(config.isLogSyncRequested());
		assertThrows(Exception.class, () -> commands.runCmd(CommandEnum.DoDeviceWalk, "", null, null, true));

		// a supply change of the master (device not reachable) shows in the toner's change history
		NetworkManager.initInstance();
		SnmpCore.initInstance(true);
		NetworkDevice device = new NetworkDevice(config.getAgentId());
		device.name = device.ipAddress = "127.0.0.8";
		device.initPrintDevice();
		Toner toner = new Toner(device);
		device.printDevice.toners.add(toner);
		agent.getDeviceHandler().addDevice(device);
		commands.runCmd(CommandEnum.ChangeSupply, device.deviceId, toner.tonerId, null, true);
		Toner history = new Toner(device);
		history.tonerId = toner.tonerId;
		agent.getStoreHandler().fillTonerChanges(device, history, null, null, 0, 0);
		assertEquals(1, history.tonerChanges.size());
		assertEquals(device.deviceId, history.tonerChanges.get(0).deviceId);
	}
}
