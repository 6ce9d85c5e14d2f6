package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.branding.Branding;
import components.base.utils.StringUtils;
import components.common.net.Network;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.IpRange;
import components.core.device.list.IpRangeList;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Network settings of the agent: GUI ports, discovery responder, scan ranges and the host's own interface
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkConfig extends LockedConfig {
    private static final long serialVersionUID = 1L;

    private static final String DHCPCD_CONF = "/etc/dhcpcd.conf";
    private static final String RPI_BEGIN = "# PelsaVel interface settings begin";
    private static final String RPI_END = "# PelsaVel interface settings end";

    @ObjectPropertyChange
    private int serverPort = 8090;
    @ObjectPropertyChange
    private boolean serverPortEnabled = true;
    @ObjectPropertyChange
    private int secureServerPort = 8443;
    @ObjectPropertyChange
    private boolean secureServerPortEnabled = false;
    @ObjectPropertyChange
    private boolean hostapdEnabled = true;
    @ObjectPropertyChange
    private int hostapdPort = 9419;
    @ObjectPropertyChange
    private boolean autoScan = true;
    @ObjectPropertyChange
    private boolean autoScanLocalAgent = true;
    @ObjectPropertyChange
    private boolean includeGroupRanges = false;
    @ObjectPropertyChange
    private boolean notifyNewDevices = false;
    @ObjectPropertyChange
    private int scanGroupHandling = 0;
    @ObjectPropertyChange
    private boolean hostnameFirst = false;
    @ObjectPropertyChange
    private int ipScannerWaitTime = 5000;
    @ObjectPropertyChange
    private int icmpTimeout = 2500;
    @ObjectPropertyChange
    private int numberOfICMPThreads = 254;

    private TaskIntervalConfig systemScanIntervalConfig;
    private IpRangeList ipRanges = new IpRangeList();

    private boolean useDHCP = true;
    private String hostName;
    private String ipAddress;
    private String netMask;
    private String gateway;
    private String dnsServer;
    private String dnsSearch;

    public NetworkConfig() {
        systemScanIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, false);
        systemScanIntervalConfig.setDays(true);
        systemScanIntervalConfig.setHours(false);
        systemScanIntervalConfig.setHour(22, true);
        systemScanIntervalConfig.runMinute = 30;
    }

    @Override
    protected int currentVersion() {
        return 1;
    }

    @Override
    public void encodePasswords() {
    }

    @Override
    public void decodePasswords(String path) {
    }

    /**
     * Adds one range per local IPv4 network when there are none yet (or always with overwrite)
     */
    public synchronized void fillIpRanges(boolean overwrite) {
        if (!overwrite && !ipRanges.isEmpty())
            return;
        ipRanges.clear();
        for (Network n : NetworkManager.getInstance().getIPV4Networks()) {
            IpRange range = new IpRange(n.network.getLowAddress(), n.network.getHighAddress());
            if (ipRanges.getByRange(range) == null)
                ipRanges.add(range);
        }
        ipRanges.updateRangeIds();
    }

    /**
     * Reads the host's current address, mask, gateway and DNS into this config
     */
    public synchronized void fillIpSettings(boolean overwrite) {
        if (!overwrite && !StringUtils.isNullOrEmpty(ipAddress))
            return;
        List<Network> networks = NetworkManager.getInstance().getIPV4Networks();
        if (!networks.isEmpty()) {
            ipAddress = networks.get(0).network.getAddress();
            netMask = networks.get(0).network.getNetmask();
        }
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            hostName = ipAddress;
        }
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 2 && f[1].equals("00000000") && !f[2].equals("00000000")) {
                    long g = Long.parseLong(f[2], 16);
                    gateway = (g & 0xFF) + "." + ((g >> 8) & 0xFF) + "." + ((g >> 16) & 0xFF) + "." + ((g >> 24) & 0xFF);
                    break;
                }
            }
        } catch (Exception e) {
            // no routing table readable on this system
        }
        try {
            List<String> servers = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
                String[] f = line.trim().split("\\s+", 2);
                if (f.length == 2 && f[0].equals("nameserver"))
                    servers.add(f[1].trim());
                else if (f.length == 2 && f[0].equals("search"))
                    dnsSearch = f[1].trim();
            }
            if (!servers.isEmpty())
                dnsServer = String.join(",", servers);
        } catch (Exception e) {
            // no resolver config readable on this system
        }
    }

    /**
     * Configures the wired interface of a Raspberry Pi (dhcpcd) as DHCP or static and restarts dhcpcd
     */
    public synchronized void setRPi(boolean useDHCP, String ipAddress, String netMask, String gateway, String dnsServer, String dnsSearch) throws Exception {
        Path conf = Paths.get(DHCPCD_CONF);
        List<String> lines = new ArrayList<>();
        boolean own = false;
        for (String line : Files.readAllLines(conf, StandardCharsets.UTF_8)) {
            if (line.equals(RPI_BEGIN))
                own = true;
            else if (line.equals(RPI_END))
                own = false;
            else if (!own)
                lines.add(line);
        }
        if (!useDHCP) {
            int prefix = 0;
            for (byte b : InetAddress.getByName(netMask).getAddress())
                prefix += Integer.bitCount(b & 0xFF);
            lines.add(RPI_BEGIN);
            lines.add("interface eth0");
            lines.add("static ip_address=" + ipAddress + "/" + prefix);
            lines.add("static routers=" + gateway);
            lines.add("static domain_name_servers=" + dnsServer.replace(',', ' '));
            if (!StringUtils.isNullOrEmpty(dnsSearch))
                lines.add("static domain_search=" + dnsSearch);
            lines.add(RPI_END);
        }
        Files.write(conf, lines, StandardCharsets.UTF_8);
        Process p = new ProcessBuilder("systemctl", "restart", "dhcpcd").redirectErrorStream(true).start();
        if (p.waitFor() != 0)
            throw new Exception("Unable to restart dhcpcd: " + new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        this.useDHCP = useDHCP;
        this.ipAddress = ipAddress;
        this.netMask = netMask;
        this.gateway = gateway;
        this.dnsServer = dnsServer;
        this.dnsSearch = dnsSearch;
    }

    /**
     * Writes the desktop link to the GUI (installer folder) for the current ports
     */
    public synchronized void rebuildDesktopUrlFile() throws Exception {
        String url = secureServerPortEnabled ? "https://localhost:" + secureServerPort + "/" : "http://localhost:" + serverPort + "/";
        String file = ConfigManager.getCurrentConfig().getSystemConfig().getInstallerPath() + "/" + Branding.agentShortName + ".url";
        Files.write(Paths.get(file), ("[InternetShortcut]\r\nURL=" + url + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    public ObjectChangesList buildChangesList(NetworkConfig origConfig, String user) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        ObjectChangesList changes = ObjectChangesList.buildChangesList(null, origConfig, this, user);
        ObjectChangesList.buildChangesList(changes, "systemScanIntervalConfig", null, origConfig.getSystemScanIntervalConfig(), this.getSystemScanIntervalConfig(), user);
        return changes;
    }

    public NetworkConfig syncPropertyChanges(NetworkConfig originalObj, ObjectChangesList origChangesList, ObjectChangesList changedChangesList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        ObjectChangesList.syncPropertyChanges(originalObj, origChangesList.getMaxChanges(null, "NetworkConfig"), this, changedChangesList.getMaxChanges(null, "NetworkConfig"));
        if (originalObj != null)
            ObjectChangesList.syncPropertyChanges(originalObj.getSystemScanIntervalConfig(), origChangesList.getMaxChanges(null, "systemScanIntervalConfig"), this.getSystemScanIntervalConfig(), changedChangesList.getMaxChanges(null, "systemScanIntervalConfig"));
        return this;
    }

    @Override
    public boolean needsSync(boolean force, ObjectChangesList changesList, Timestamp changeTimestamp) throws InterruptedException {
        return super.needsSync(force, changesList, changeTimestamp) || changesList.hasChange(null, "systemScanIntervalConfig");
    }

    public synchronized int getServerPort() {
        return serverPort;
    }

    public synchronized void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public synchronized boolean isServerPortEnabled() {
        return serverPortEnabled;
    }

    public synchronized void setServerPortEnabled(boolean serverPortEnabled) {
        this.serverPortEnabled = serverPortEnabled;
    }

    public synchronized int getSecureServerPort() {
        return secureServerPort;
    }

    public synchronized void setSecureServerPort(int secureServerPort) {
        this.secureServerPort = secureServerPort;
    }

    public synchronized boolean isSecureServerPortEnabled() {
        return secureServerPortEnabled;
    }

    public synchronized void setSecureServerPortEnabled(boolean secureServerPortEnabled) {
        this.secureServerPortEnabled = secureServerPortEnabled;
    }

    public synchronized boolean isHostapdEnabled() {
        return hostapdEnabled;
    }

    public synchronized void setHostapdEnabled(boolean hostapdEnabled) {
        this.hostapdEnabled = hostapdEnabled;
    }

    public synchronized int getHostapdPort() {
        return hostapdPort;
    }

    public synchronized void setHostapdPort(int hostapdPort) {
        this.hostapdPort = hostapdPort;
    }

    public synchronized boolean isAutoScan() {
        return autoScan;
    }

    public synchronized void setAutoScan(boolean autoScan) {
        this.autoScan = autoScan;
    }

    public synchronized boolean isAutoScanLocalAgent() {
        return autoScanLocalAgent;
    }

    public synchronized void setAutoScanLocalAgent(boolean autoScanLocalAgent) {
        this.autoScanLocalAgent = autoScanLocalAgent;
    }

    public synchronized boolean isIncludeGroupRanges() {
        return includeGroupRanges;
    }

    public synchronized void setIncludeGroupRanges(boolean includeGroupRanges) {
        this.includeGroupRanges = includeGroupRanges;
    }

    public synchronized boolean isNotifyNewDevices() {
        return notifyNewDevices;
    }

    public synchronized void setNotifyNewDevices(boolean notifyNewDevices) {
        this.notifyNewDevices = notifyNewDevices;
    }

    public synchronized int getScanGroupHandling() {
        return scanGroupHandling;
    }

    public synchronized void setScanGroupHandling(int scanGroupHandling) {
        this.scanGroupHandling = scanGroupHandling;
    }

    public synchronized boolean isHostnameFirst() {
        return hostnameFirst;
    }

    public synchronized void setHostnameFirst(boolean hostnameFirst) {
        this.hostnameFirst = hostnameFirst;
    }

    public synchronized int getIpScannerWaitTime() {
        return ipScannerWaitTime;
    }

    public synchronized void setIpScannerWaitTime(int ipScannerWaitTime) {
        this.ipScannerWaitTime = ipScannerWaitTime;
    }

    public synchronized int getIcmpTimeout() {
        return icmpTimeout;
    }

    public synchronized void setIcmpTimeout(int icmpTimeout) {
        this.icmpTimeout = icmpTimeout;
    }

    public synchronized int getNumberOfICMPThreads() {
        return numberOfICMPThreads;
    }

    public synchronized void setNumberOfICMPThreads(int numberOfICMPThreads) {
        this.numberOfICMPThreads = numberOfICMPThreads;
    }

    public synchronized TaskIntervalConfig getSystemScanIntervalConfig() {
        return systemScanIntervalConfig;
    }

    public synchronized void setSystemScanIntervalConfig(TaskIntervalConfig systemScanIntervalConfig) {
        this.systemScanIntervalConfig = systemScanIntervalConfig;
    }

    public synchronized IpRangeList getIpRanges() {
        return ipRanges;
    }

    public synchronized void setIpRanges(IpRangeList ipRanges) {
        this.ipRanges = ipRanges;
    }

    public synchronized boolean isUseDHCP() {
        return useDHCP;
    }

    public synchronized void setUseDHCP(boolean useDHCP) {
        this.useDHCP = useDHCP;
    }

    public synchronized String getHostName() {
        return hostName;
    }

    public synchronized void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public synchronized String getIpAddress() {
        return ipAddress;
    }

    public synchronized void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public synchronized String getNetMask() {
        return netMask;
    }

    public synchronized void setNetMask(String netMask) {
        this.netMask = netMask;
    }

    public synchronized String getGateway() {
        return gateway;
    }

    public synchronized void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public synchronized String getDnsServer() {
        return dnsServer;
    }

    public synchronized void setDnsServer(String dnsServer) {
        this.dnsServer = dnsServer;
    }

    public synchronized String getDnsSearch() {
        return dnsSearch;
    }

    public synchronized void setDnsSearch(String dnsSearch) {
        this.dnsSearch = dnsSearch;
    }
}
