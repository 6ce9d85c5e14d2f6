/*
 * Keeps a process-wide manager that records the host's IPv4 and IPv6 networks, identifies the host
 * by MAC address, and drives device scans and the network services the agent exposes. initInstance
 * must run first: it blocks until at least one network is found, then seeds the agent MAC and
 * network settings in the shared config, after which getInstance hands out the same object. A full
 * scan builds a DeviceScan tuned from config, hands each found print device to the agent's device
 * handler and logs the outcome. getUpdatedIp re-resolves a single device's address and records
 * success or failure on the device itself. The scanning flag, trap receiver and host service are
 * state shared across callers.
 */
package components.core.manager;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.net.Network;
import components.common.net.NetworkTypeEnum;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.netscan.DeviceScan;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The constructor is private, so instances come only from initInstance or reInitInstance, and
 * getInstance returns null until one of them has run.
 */
public class NetworkManager {

    /**
     * Set by initInstance before the network wait loop starts and cleared by reInitInstance; null
     * until then.
     */
    private static NetworkManager instance;
    /**
     * Filled by fillIpNetList with one entry per address of each qualifying interface; entries are
     * only ever appended, and getIPNetworks returns this live list itself.
     */
    private List<Network> ipNetworks = new ArrayList<Network>();
    private components.core.snmp.DeviceTrapReceiver trapReceiver;
    private components.core.HostService hostService;
    /**
     * Group 1 captures everything before "_#USB", matched case-insensitively, so a device name
     * "Office_#USB001" yields "Office" for lookups in getUpdatedIp.
     */
    public static Pattern nameCleanPattern = Pattern.compile("(?iu)(.*)_#USB.*");
    /**
     * True while a scan is running; read and written only through the synchronized accessors, and
     * scanForDevices resets it to false when it finishes.
     */
    private boolean scanning = false;

    public synchronized components.core.HostService getHostService() {
        return hostService;
    }

    public synchronized void setHostService(components.core.HostService hostService) {
        this.hostService = hostService;
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    public synchronized void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public synchronized components.core.snmp.DeviceTrapReceiver getTrapReceiver() {
        return trapReceiver;
    }

    /**
     * Appends one Network per IPv4 or IPv6 address of every interface that is not loopback,
     * virtual or point-to-point, and returns the total list size, which also counts entries from
     * any earlier call. An address whose processing throws is passed to the error handler, and the
     * remaining addresses are still read.
     */
    private int fillIpNetList() throws java.net.SocketException {
        Enumeration e = java.net.NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements()) {
            components.common.net.Network n = null;
            java.net.NetworkInterface cur = (java.net.NetworkInterface) e.nextElement();
            if (!cur.isLoopback() && !cur.isVirtual() && !cur.isPointToPoint()) {
                for (InterfaceAddress addr : cur.getInterfaceAddresses()) {
                    try {
                        InetAddress inet_addr = addr.getAddress();
                        if (inet_addr instanceof Inet4Address) {
                            if (addr.getNetworkPrefixLength() < 0) {
                                n = new components.common.net.Network(NetworkTypeEnum.IPV4, ((Inet4Address) inet_addr).getHostAddress() + "/24", cur);
                                this.ipNetworks.add(n);
                                continue;
                            } else {
                                n = new components.common.net.Network(NetworkTypeEnum.IPV4, ((Inet4Address) inet_addr).getHostAddress() + "/" + String.valueOf(addr.getNetworkPrefixLength()), cur);
                                this.ipNetworks.add(n);
                                continue;
                            }
                        } else if (inet_addr instanceof Inet6Address) {
                            // IPv6 entries always use the reported prefix, with no /24 style
                            // fallback.
                            n = new components.common.net.Network(NetworkTypeEnum.IPV6, ((Inet6Address) inet_addr).getHostAddress() + "/" + String.valueOf(addr.getNetworkPrefixLength()), cur);
                            this.ipNetworks.add(n);
                        }
                    } catch (Exception ex) {
                        components.core.error.AgentErrorHandler.handleException(ex);
                    }
                }
            }
        }
        return ipNetworks.size();
    }

    /**
     * Lists interfaces passing the same loopback, virtual and point-to-point filter as
     * fillIpNetList, whether or not they carry an address; checkMac searches these.
     */
    private List<java.net.NetworkInterface> getInterfaces() throws java.net.SocketException {
        java.util.ArrayList<java.net.NetworkInterface> interfacesList = new java.util.ArrayList<>();
        Enumeration e = java.net.NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements()) {
            java.net.NetworkInterface cur = (java.net.NetworkInterface) e.nextElement();
            if (!cur.isLoopback() && !cur.isVirtual() && !cur.isPointToPoint()) {
                interfacesList.add(cur);
            }
        }
        return interfacesList;
    }

    /**
     * Uses the same filter, but adds an interface once for each IPv4 or IPv6 address it carries,
     * so one interface can appear several times and one with no IP address is left out;
     * getFirstMac walks this list in order.
     */
    private List<java.net.NetworkInterface> getIpInterfaces() throws java.net.SocketException {
        java.util.ArrayList<java.net.NetworkInterface> interfacesList = new java.util.ArrayList<>();
        Enumeration e = java.net.NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements()) {
            java.net.NetworkInterface cur = (java.net.NetworkInterface) e.nextElement();
            if (!cur.isLoopback() && !cur.isVirtual() && !cur.isPointToPoint()) {
                for (InterfaceAddress addr : cur.getInterfaceAddresses()) {
                    try {
                        InetAddress inet_addr = addr.getAddress();
                        if (inet_addr instanceof Inet4Address) {
                            interfacesList.add(cur);
                            continue;
                        } else if (inet_addr instanceof Inet6Address) {
                            interfacesList.add(cur);
                        }
                    } catch (Exception ex) {
                        components.core.error.AgentErrorHandler.handleException(ex);
                    }
                }
            }
        }
        return interfacesList;
    }

    private NetworkManager() {
    }

    /**
     * Creates the singleton once; later calls return the existing instance untouched. The steps
     * run in a fixed order: networks are detected, then the MAC is filled in, then IP ranges and
     * settings are derived and saved.
     */
    public static NetworkManager initInstance() throws Exception {
        if (instance == null) {
            instance = new NetworkManager();
            // Polls every ten seconds until at least one network is found, with no upper bound, so
            // startup blocks while the host has no qualifying interface address. The instance
            // field is already set, so getInstance returns this manager during the wait.
            while (instance.fillIpNetList() <= 0) {
                components.core.handler.LogHandler.getHandler(LogManager.logger).getLog().info("Waiting for network to get ready");
                Thread.sleep(10000);
            }
            //set mac if not present
            if (StringUtils.isNullOrEmpty(components.core.manager.ConfigManager.currentConfig.getAgentConfig().getMacAddress())) {
                // Only a null or empty configured MAC is replaced, and the agent config is saved
                // at once so the value persists; getFirstMac throws when no MAC is found, which
                // aborts initialization.
                components.core.manager.ConfigManager.currentConfig.getAgentConfig().setMacAddress(instance.getFirstMac());
                components.core.manager.ConfigManager.currentConfig.getAgentConfig().save(components.core.manager.ConfigManager.currentConfig.getConfigPath(), true, true, false);
            }
            //now fill ip ranges and ip settings
            components.core.manager.ConfigManager.currentConfig.getNetworkConfig().fillIpRanges(false);
            // Ranges and IP settings are derived only after the network list is filled, and the
            // network config is then written to the same config path as the agent config.
            components.core.manager.ConfigManager.currentConfig.getNetworkConfig().fillIpSettings(true);
            components.core.manager.ConfigManager.currentConfig.getNetworkConfig().save(components.core.manager.ConfigManager.currentConfig.getConfigPath(), true, true);
        }
        return instance;
    }

    /**
     * Drops the current singleton so initInstance builds a new manager with an empty network list
     * and repeats the waiting, MAC and config steps; callers still holding the old object keep its
     * network list, trap receiver and host service.
     */
    public static NetworkManager reInitInstance() throws Exception {
        instance = null;
        initInstance();
        return instance;
    }

    public static NetworkManager getInstance() {
        return instance;
    }

    /**
     * Returns the internal list itself, so changes made by callers are seen by every later lookup.
     */
    public List<Network> getIPNetworks() {
        return ipNetworks;
    }

    /**
     * Returns the first network, in interface enumeration order, whose range contains the address,
     * or null when none does.
     */
    public Network getIPNetwork(InetAddress address) {
        for (Network n : ipNetworks) {
            if (n.network.contains(address)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Same first-match search for an address given as text; null when no network contains it.
     */
    public Network getIPNetwork(String address) {
        for (Network n : ipNetworks) {
            if (n.network.contains(address)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Returns the first non-empty formatted hardware address among interfaces that carry an IP
     * address, and throws when none has one, so callers get an exception rather than a null.
     */
    public String getFirstMac() throws Exception {
        for (java.net.NetworkInterface n : getIpInterfaces()) {
            if (n.getHardwareAddress() != null) {
                String mac = formatMAC(n.getHardwareAddress());
                if (!StringUtils.isNullOrEmpty(mac)) {
                    return mac;
                }
            }
        }
        throw new Exception("Unable to detect hosts MAC Address.");
    }

    /**
     * Renders each byte as two uppercase hex digits plus a colon; Formatter treats a negative byte
     * as unsigned, so -1 prints as FF. The trailing colon is cut only when the text exceeds 8
     * characters, i.e. three or more bytes: six bytes give 18 characters and end as 17 like
     * AA:BB:CC:DD:EE:FF, while an empty array yields an empty string.
     */
    private String formatMAC(byte[] macBytes) {
        String mac = "";
        StringBuilder sb = new StringBuilder();
        for (byte b : macBytes) {
            sb.append(String.format("%02X:", b));
        }
        if (sb.length() > 8) {
            mac = sb.deleteCharAt(sb.length() - 1).toString();
        } else {
            mac = sb.toString();
        }
        return mac;
    }

    /**
     * Reports whether the given MAC matches, ignoring case, any interface that passes the
     * loopback, virtual and point-to-point filter, including interfaces without an IP address;
     * null or empty input returns false without reading the interfaces.
     */
    public boolean checkMac(String agentMac) throws java.net.SocketException {
        if (StringUtils.isNullOrEmpty(agentMac)) {
            return false;
        }
        for (java.net.NetworkInterface n : getInterfaces()) {
            if (n.getHardwareAddress() != null) {
                String mac = formatMAC(n.getHardwareAddress());
                if (!StringUtils.isNullOrEmpty(mac) && mac.equalsIgnoreCase(agentMac)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The list is built fresh on each call, so callers may change it freely, though the Network
     * objects in it are the stored ones.
     */
    public List<Network> getIPV4Networks() {
        List<Network> ipv4Networks = new ArrayList<Network>();
        for (Network n : this.ipNetworks) {
            if (n.networkType == components.common.net.NetworkTypeEnum.IPV4) {
                ipv4Networks.add(n);
            }
        }
        return ipv4Networks;
    }

    /**
     * IPv6 counterpart, also returning a fresh list per call.
     */
    public List<Network> getIPV6Networks() {
        List<Network> ipv6Networks = new ArrayList<Network>();
        for (Network n : this.ipNetworks) {
            if (n.networkType == NetworkTypeEnum.IPV6) {
                ipv6Networks.add(n);
            }
        }
        return ipv6Networks;
    }

    /**
     * Runs a full scan with a freshly created scanner: the definition update cache is cleared
     * first, results are handed to the device handler, and a summary line with the total, new and
     * missing print device counts goes to the scan log. A result is returned only when no step
     * throws.
     */
    public components.core.netscan.ScanResult scanForDevices(components.core.netscan.ScanSettings scanSettings) throws Exception {
        components.core.netscan.ScanResult result = null;
        try {
            components.core.device.definition.DefinitionCache.getInstance(components.core.manager.ConfigManager.currentConfig.getAgentId()).clearUpdateCache();
            DeviceScan scanner = getDeviceScanner(true);
            //do scan
            result = scanner.scan(scanSettings);
            //handle result
            handleScannedData(scanSettings, scanner, result);
            //log scan result
            components.core.handler.LogHandler.getHandler(LogManager.logger).logScan.info(String.format(components.core.locale.ThreadLocalizer.getRestLocalizer().scanResult, result.printDevices, result.newPrintDevices, result.missingPrintDevices));
        } finally {
            // These cleanup steps run on success and failure alike: the scan log is closed, the
            // device filter map is rebuilt from whatever the handler now holds, and the scanning
            // flag is cleared through the singleton rather than through this object.
            components.core.handler.LogHandler.getHandler(LogManager.logger).closeLogScan();
            components.core.manager.AgentManager.getInstance().getDeviceHandler(components.core.manager.ConfigManager.currentConfig.getAgentId()).buildFilterMap();
            NetworkManager.getInstance().setScanning(false);
            // The scan log lock is released only when this thread holds it, so the method works
            // whether or not the caller locked it, as unlocking a lock the thread does not hold
            // would throw; one unlock releases one hold.
            if (components.core.manager.LockManager.getInstance().scanLogLock.isHeldByCurrentThread()) {
                components.core.manager.LockManager.getInstance().scanLogLock.unlock();
            }
        }
        return result;
    }

    /**
     * Checks only the given devices using the shared SnmpCore instance rather than a new one;
     * unlike scanForDevices it does no result handling, logging, flag reset or lock release.
     */
    public components.core.netscan.ScanResult scanDeviceList(List<NetworkDevice> devices, String extraString) throws Exception {
        components.core.netscan.ScanResult result = null;
        DeviceScan scanner = getDeviceScanner(false);
        //do scan
        result = scanner.scanDeviceList(devices, extraString);
        return result;
    }

    /**
     * newInstance selects a new SnmpCore from getNewInstance(false) or the shared one from
     * getInstance; both variants get the LocalAgentCore for the current agent id.
     */
    private DeviceScan getDeviceScanner(boolean newInstance) throws Exception {
        DeviceScan scanner = null;
        if (newInstance) {
            scanner = new components.core.netscan.DeviceScan(components.core.snmp.SnmpCore.getNewInstance(false), components.core.localagent.LocalAgentCore.getInstance(components.core.manager.ConfigManager.currentConfig.getAgentId()));
        } else {
            scanner = new components.core.netscan.DeviceScan(components.core.snmp.SnmpCore.getInstance(), components.core.localagent.LocalAgentCore.getInstance(components.core.manager.ConfigManager.currentConfig.getAgentId()));
        }
        //merge scanner options with config
        scanner.ipScanner.loopTime = components.core.manager.ConfigManager.currentConfig.getNetworkConfig().getIpScannerWaitTime();
        scanner.ipScanner.icmpTimeout = components.core.manager.ConfigManager.currentConfig.getNetworkConfig().getIcmpTimeout();
        scanner.ipScanner.numberofThreads = components.core.manager.ConfigManager.currentConfig.getNetworkConfig().getNumberOfICMPThreads();
        return scanner;
    }

    /**
     * Passes the scan output to the current agent's device handler, turns each handler return code
     * into a scan log line, and for non-automatic scans saves the result and recomputes missing
     * devices.
     */
    private void handleScannedData(components.core.netscan.ScanSettings scanSettings, DeviceScan scanner, components.core.netscan.ScanResult result) throws Exception {
        // Both found lists are stored before the null check below, so the handler receives them
        // even when the print list is null.
        components.core.manager.AgentManager.getInstance().getDeviceHandler(components.core.manager.ConfigManager.currentConfig.getAgentId()).setFoundOtherDevices(scanner.foundDevices);
        components.core.manager.AgentManager.getInstance().getDeviceHandler(components.core.manager.ConfigManager.currentConfig.getAgentId()).setFoundPrintDevices(scanner.foundPrintDevices);
        // Without found print devices nothing below runs: the scan result is not saved, missing
        // devices are not rebuilt and nothing is sorted.
        if (scanner.foundPrintDevices == null) {
            return;
        }
        //handle all found print devices from scan
        for (components.core.device.NetworkDevice device : scanner.foundPrintDevices.toArray(new NetworkDevice[scanner.foundPrintDevices.size()])) {
            try {
                // The second argument is true for a first-time, automatic or add-managed scan. An
                // exception for one device is reported together with that device and the loop
                // moves on to the next.
                int retCode = components.core.manager.AgentManager.getInstance().getDeviceHandler(components.core.manager.ConfigManager.currentConfig.getAgentId()).handleFoundDevice(device, (scanSettings.firstTime || scanSettings.auto || scanSettings.addManaged), scanSettings);
                //log the outcome of handling the device by retCode
                switch (retCode) {
                    case 1:
                        components.core.handler.LogHandler.getHandler(LogManager.logger).logScan.info(String.format(components.core.locale.ThreadLocalizer.getRestLocalizer().addManaged, device.name, device.ipAddress, device.manufacturer, device.model));
                        break;
                    case 2:
                        components.core.handler.LogHandler.getHandler(LogManager.logger).logScan.info(String.format(components.core.locale.ThreadLocalizer.getRestLocalizer().addUnmanaged, device.name, device.ipAddress, device.manufacturer, device.model));
                        break;
                    case 3:
                        components.core.handler.LogHandler.getHandler(LogManager.logger).logScan.info(String.format(components.core.locale.ThreadLocalizer.getRestLocalizer().addManaged, device.name, device.ipAddress, device.manufacturer, device.model));
                        components.core.handler.LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(components.core.locale.ThreadLocalizer.getRestLocalizer().addNoLicense, device.name, device.ipAddress, device.manufacturer, device.model));
                        break;
                    case 4:
                        result.newPrintDevices--;
                        components.core.handler.LogHandler.getHandler(LogManager.logger).logScan.info(String.format(components.core.locale.ThreadLocalizer.getRestLocalizer().addKnown, device.name, device.ipAddress, device.manufacturer, device.model));
                        break;
                    case 5:
                        components.core.handler.LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(components.core.locale.ThreadLocalizer.getRestLocalizer().addFailed, device.name, device.ipAddress, device.manufacturer, device.model));
                        break;
                    case 6:
                        components.core.handler.LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(components.core.locale.ThreadLocalizer.getRestLocalizer().addFailedGeneral, device.name, device.ipAddress, device.manufacturer, device.model));
                        break;
                    case 7:
                        result.newPrintDevices--;
                        // Removing the ignored device from the scanner's list keeps it out of the
                        // final sort.
                        scanner.foundPrintDevices.remove(device);
                        components.core.handler.LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(components.core.locale.ThreadLocalizer.getRestLocalizer().addIgnored, device.name, device.ipAddress, device.manufacturer, device.model));
                        break;
                    case 8:
                        components.core.handler.LogHandler.getHandler(LogManager.logger).logScan.info(String.format(components.core.locale.ThreadLocalizer.getRestLocalizer().addGroupCreated, device.name, device.ipAddress, device.manufacturer, device.model, device.manufacturer));
                        break;
                }
            } catch (Exception ex) {
                components.core.error.AgentErrorHandler.handleException(ex, device);
            }
        }
        //scan of missing devices only on real device scan
        if (!scanSettings.auto) {
            //handle result(save it)
            scanner.saveScanResult();
            //build missing devices
            components.core.manager.AgentManager.getInstance().getDeviceHandler(components.core.manager.ConfigManager.currentConfig.getAgentId()).setMissingPrintDevices(buildMissingPrintDevices());
            // The count is read after the handler stores the new missing list, so the summary
            // logged by scanForDevices matches what the handler holds.
            result.missingPrintDevices = components.core.manager.AgentManager.getInstance().getDeviceHandler(components.core.manager.ConfigManager.currentConfig.getAgentId()).getMissingPrintDevices().count();
        }
        //sort found devices by ip
        scanner.foundPrintDevices.sortByIpAsc();
    }

    /**
     * Collects every print device the handler manages whose MAC address is absent from the
     * handler's found print devices; matching is by MAC alone, so a device that moved to a new IP
     * but kept its MAC is not reported missing. Each call returns a new list.
     */
    public components.core.device.list.DeviceList buildMissingPrintDevices() throws Exception {
        components.core.device.list.DeviceList missingDevices = new DeviceList();
        NetworkDevice foundDevice;
        for (NetworkDevice device : components.core.manager.AgentManager.getInstance().getDeviceHandler(components.core.manager.ConfigManager.currentConfig.getAgentId()).getPrintDevices()) {
            //check with mac addresses
            foundDevice = components.core.manager.AgentManager.getInstance().getDeviceHandler(components.core.manager.ConfigManager.currentConfig.getAgentId()).getFoundPrintDevices().getByMac(device.macAddress);
            if (foundDevice == null) {
                missingDevices.add(device);
            }
        }
        return missingDevices;
    }

    public void startTrapReceiver() throws Exception {
        // Does nothing when the trap receiver is disabled in SNMP config, leaving the field null
        // so stopTrapReceiver is then a no-op. The trap log is initialized before the receiver
        // starts so the start message can be written to it.
        if (components.core.manager.ConfigManager.currentConfig.getSnmpConfig().isTrapReceiverEnabled()) {
            //init log
            components.core.handler.LogHandler.getHandler(LogManager.logger).initLogTrap();
            this.trapReceiver = new components.core.snmp.DeviceTrapReceiver();
            trapReceiver.setPort(components.core.manager.ConfigManager.currentConfig.getSnmpConfig().getTrapReceiverPort());
            trapReceiver.start();
            LogManager.logger.getLog().info("SNMP TrapReceiver started on port: " + trapReceiver.getPort());
            components.core.handler.LogHandler.getHandler(LogManager.logger).logTrap.info("SNMP TrapReceiver started on port: " + trapReceiver.getPort());
        }
    }

    /**
     * Errors while stopping are reported and logged as severe rather than thrown; the trap log is
     * closed only when the stop and both log lines succeed.
     */
    public void stopTrapReceiver() {
        if (trapReceiver != null) {
            try {
                trapReceiver.stop();
                LogManager.logger.getLog().info("Stopped SNMP TrapReceiver on port: " + trapReceiver.getPort());
                components.core.handler.LogHandler.getHandler(LogManager.logger).logTrap.info("Stopped SNMP TrapReceiver on port: " + trapReceiver.getPort());
                components.core.handler.LogHandler.getHandler(LogManager.logger).closeLogTrap();
            } catch (Exception e) {
                components.base.error.ErrorHandler.handleException(e);
                LogManager.logger.getLog().severe("Unable to shutdown Trapreceiver properbly.");
            }

        }
    }

    /**
     * Starts the host service only when enabled in network config; a failure is reported and
     * logged but not thrown, and the field then keeps its previous value.
     */
    public void startHostService() {
        if (components.core.manager.ConfigManager.currentConfig.getNetworkConfig().isHostapdEnabled()) {
            try {
                hostService = components.core.HostService.start(components.core.manager.ConfigManager.currentConfig.getNetworkConfig().getHostapdPort());
                LogManager.logger.getLog().info("Hostappdaemon started on port: " + hostService.port);
            } catch (Exception e) {
                components.base.error.ErrorHandler.handleException(e);
                LogManager.logger.getLog().severe("Unable init Hostappdaemon. You will not be able to autodiscover this agent.");
            }
        }
    }

    /**
     * The field is cleared only after a successful stop; if stop throws, the reference is kept.
     */
    public void stopHostService() {
        if (hostService != null) {
            try {
                hostService.stop();
                LogManager.logger.getLog().info("Stopped Hostappdaemon on port: " + hostService.port);
                hostService = null;
            } catch (Exception e) {
                components.base.error.ErrorHandler.handleException(e);
                LogManager.logger.getLog().severe("Unable to stop Hostappdaemon.");
            }
        }
    }

    /**
     * Re-resolves a device's address and writes the outcome onto the device: on success it updates
     * the stored IP when it changed and clears the IPResolv warning bit; on failure it sets that
     * bit, marks the device unreachable and throws. Every lookup sits in its own try block, so a
     * failed candidate falls through to the next one.
     */
    public InetAddress getUpdatedIp(NetworkDevice device) throws java.net.UnknownHostException {
        InetAddress addr = null;
        String name = device.name;
        // The cleaned name is used only for lookups; device.name itself is left unchanged.
        java.util.regex.Matcher match = NetworkManager.nameCleanPattern.matcher(device.name);
        if (match.matches()) {
            name = match.group(1);
        }
        // With name resolution disabled only the stored IP text is parsed, and a null or empty IP
        // leaves addr null, which leads to the failure branch.
        if (components.core.manager.ConfigManager.currentConfig.getSnmpConfig().isDisableNameResulution()) {
            try {
                if (!StringUtils.isNullOrEmpty(device.ipAddress)) {
                    addr = InetAddress.getByName(device.ipAddress);
                }
            } catch (Exception ex) {
            }
        } else {
            // Host-name-first order: stored host name, then cleaned device name, then stored IP;
            // the first lookup that succeeds wins.
            if (components.core.manager.ConfigManager.currentConfig.getNetworkConfig().isHostnameFirst()) {
                try {
                    if (!StringUtils.isNullOrEmpty(device.hostName)) {
                        addr = InetAddress.getByName(device.hostName);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (addr == null && !StringUtils.isNullOrEmpty(name)) {
                        addr = InetAddress.getByName(name);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (addr == null && !StringUtils.isNullOrEmpty(device.ipAddress)) {
                        addr = InetAddress.getByName(device.ipAddress);
                    }
                } catch (Exception ex) {
                }
            } else {
                if (name.trim().equals(device.ipAddress)) {
                    try {
                        if (!StringUtils.isNullOrEmpty(device.hostName)) {
                            addr = InetAddress.getByName(device.hostName);
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        if (addr == null && !StringUtils.isNullOrEmpty(name)) {
                            addr = InetAddress.getByName(name);
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        if (!StringUtils.isNullOrEmpty(name) && !StringUtils.isNumeric(name)) {
                            addr = InetAddress.getByName(name);
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        if (addr == null && !StringUtils.isNullOrEmpty(device.hostName)) {
                            addr = InetAddress.getByName(device.hostName);
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        if (addr == null && !StringUtils.isNullOrEmpty(device.ipAddress)) {
                            addr = InetAddress.getByName(device.ipAddress);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
        if (addr != null) {
            // Only a changed address triggers the update, and the log line shows the old host name
            // and IP before they are replaced.
            if (!addr.getHostAddress().equals(device.ipAddress)) {
                components.core.handler.LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Ip Address for device: %s updated from: %s to %s", device.hostName, device.ipAddress, addr.getHostAddress()));
                // When the host name was only a copy of the IP, it is replaced by the canonical
                // name of the new address, which can involve a reverse lookup.
                if (java.util.Objects.equals(device.hostName, device.ipAddress)) {
                    device.hostName = addr.getCanonicalHostName();
                }
                device.ipAddress = addr.getHostAddress();
                device.lastIpUpdate = new java.sql.Timestamp(new java.util.Date().getTime());
                device.updateTimestamp();
            }
            // The IPResolv bit is masked out on every success, even when the address did not
            // change, and other warning bits keep their values.
            device.trackingWarningFlags = device.trackingWarningFlags & (~components.core.device.enums.TrackingWarningFlags.IPResolv.getValue());
            return addr;
        } else {
            //mark the ip as not resolvable and the device as not reachable
            device.trackingWarningFlags = device.trackingWarningFlags | components.core.device.enums.TrackingWarningFlags.IPResolv.getValue();
            device.isReachable = false;
            if (device.printDevice != null) {
                device.printDevice.deviceStatus = components.core.device.enums.DeviceStatus.notReachable.getValue();
            }
            // The same message text is written to the SNMP log at severe level and then carried by
            // the thrown exception.
            components.core.handler.LogHandler.getHandler(LogManager.logger).logSnmp.severe(String.format("Failed to resolve IPAddress for device: %s/%s", device.name, device.ipAddress));
            throw new components.core.snmp.LoggedUnknownHostException(String.format("Failed to resolve IPAddress for device: %s/%s", device.name, device.ipAddress));
        }
    }
}
