package components.core;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.core.configuration.NetworkConfig;
import components.core.interfaces.IConfigHandler;
import components.core.manager.ConfigManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Host discovery responder ("Hostappdaemon"): answers a UDP datagram "DISCOVER" on its port with one line
 * "&lt;product&gt;;&lt;agentId&gt;;&lt;hostName&gt;;&lt;ipAddress&gt;;&lt;serverPort&gt;;&lt;securePort or 0&gt;"
 * so that tools on the network can find this agent and its GUI.
 */
public class HostService implements Runnable {

    public static final String DISCOVER = "DISCOVER";

    public final int port;
    private final DatagramSocket socket;
    private final Thread thread;

    private HostService(int port) throws SocketException {
        this.socket = new DatagramSocket(port);
        this.port = socket.getLocalPort();
        this.thread = new Thread(this, "Hostappdaemon-" + this.port);
        this.thread.setDaemon(true);
    }

    public static HostService start(int port) throws SocketException {
        HostService service = new HostService(port);
        service.thread.start();
        return service;
    }

    private static String answer() {
        IConfigHandler cfg = ConfigManager.getCurrentConfig();
        NetworkConfig net = cfg.getNetworkConfig();
        return Branding.agentShortName + ";" + cfg.getAgentId() + ";" + net.getHostName() + ";" + net.getIpAddress() + ";"
                + (net.isServerPortEnabled() ? net.getServerPort() : 0) + ";"
                + (net.isSecureServerPortEnabled() ? net.getSecureServerPort() : 0);
    }

    @Override
    public void run() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                socket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8).trim();
                if (!DISCOVER.equalsIgnoreCase(text))
                    continue;
                byte[] reply = answer().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                LogManager.logger.getLog().fine("Hostappdaemon answered discovery from " + request.getSocketAddress());
            } catch (Exception e) {
                if (!socket.isClosed())
                    ErrorHandler.handleException(e);
            }
        }
    }

    public void stop() throws InterruptedException {
        socket.close();
        thread.join(5000);
    }
}
