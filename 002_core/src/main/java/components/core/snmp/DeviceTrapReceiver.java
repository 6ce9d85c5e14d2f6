package components.core.snmp;

import components.base.log.LogManager;
import components.core.handler.LogHandler;
import components.core.manager.ConfigManager;

import java.io.IOException;
import java.util.logging.Logger;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** Receives SNMP v1/v2c traps on a UDP port and writes them to the trap log. */
public class DeviceTrapReceiver implements CommandResponder {
    private int port = 162;
    private Snmp snmp;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + port)));
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    public synchronized void stop() throws IOException {
        if (snmp != null) {
            snmp.close();
            snmp = null;
        }
    }

    @Override
    public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        PDU pdu = event.getPDU();
        if (pdu == null) {
            return;
        }
        Logger log = LogHandler.getHandler(LogManager.logger).logTrap;
        String community = event.getSecurityName() == null ? "" : new OctetString(event.getSecurityName()).toString();
        String from = event.getPeerAddress() == null ? "?" : event.getPeerAddress().toString();
        if (!community.equals(ConfigManager.getCurrentConfig().getSnmpConfig().getTrapCommunity())) {
            log.warning(String.format("Ignored %s from %s with community '%s'", PDU.getTypeString(pdu.getType()), from, community));
            return;
        }
        StringBuilder sb = new StringBuilder(String.format("%s from %s:", PDU.getTypeString(pdu.getType()), from));
        for (VariableBinding vb : pdu.getVariableBindings()) {
            sb.append("\n  ").append(vb.getOid()).append(" = ").append(vb.toValueString());
        }
        log.info(sb.toString());
        event.setProcessed(true);
    }
}
