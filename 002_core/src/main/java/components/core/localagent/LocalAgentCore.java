package components.core.localagent;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.configuration.SnmpConfig;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceTypes;
import components.core.handler.LogHandler;
import components.core.interfaces.IStoreHandler;
import components.core.manager.AgentManager;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads printers attached to PCs through the SimpleClicks local agent (device type SCLocalAgent).
 * A device is one printer of the agent on device.ipAddress; it is matched by serial number, else by name.
 */
public class LocalAgentCore {

    private static final Map<String, LocalAgentCore> instances = new ConcurrentHashMap<>();

    private final String agentId;

    private LocalAgentCore(String agentId) {
        this.agentId = agentId;
    }

    public static LocalAgentCore getInstance(String agentId) {
        return instances.computeIfAbsent(agentId, LocalAgentCore::new);
    }

    private SnmpConfig config() {
        return AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig();
    }

    public LocalAgentRequest getNewRequest(NetworkDevice device) {
        return new LocalAgentRequest(device.ipAddress, config().getLocalAgentPort(), config().getLocalAgentTimeout());
    }

    private PrinterDetailInfo findPrinter(NetworkDevice device, LocalAgentRequest request) throws Exception {
        String serial = device.printDevice != null ? device.printDevice.serialNo : null;
        for (PrinterDetailInfo p : request.getPrinters()) {
            if (!StringUtils.isNullOrEmpty(serial) ? serial.equals(p.serialNo) : p.printerName != null && p.printerName.equals(device.name))
                return p;
        }
        return null;
    }

    /**
     * True if the local agent answers and (with validate) still reports this device's printer
     */
    public boolean connectAgent(NetworkDevice device, LocalAgentRequest request, boolean validate) throws Exception {
        request.getPrinters();
        return !validate || findPrinter(device, request) != null;
    }

    /**
     * A found PC whose local agent reports a printer becomes that printer (the first one reported)
     */
    boolean identifyDevice(NetworkDevice device, LocalAgentRequest request) throws Exception {
        if (device.deviceType == DeviceTypes.SCLocalAgent.getValue())
            return true;
        if (device.isPrinter() || device.isScanner() || request.getPrinters().isEmpty())
            return false;
        device.name = request.getPrinters().get(0).printerName;
        return true;
    }

    /**
     * Copies the printer's data into the device as its update options ask; with persist stores counters and
     * levels. tonerId limits the level update to that toner.
     */
    public void updateLocalDevice(NetworkDevice device, LocalAgentRequest request, boolean persist, String tonerId) throws Exception {
        PrinterDetailInfo p = findPrinter(device, request);
        if (p == null)
            throw new Exception("Printer " + device.name + " is not reported by the local agent at " + device.ipAddress);
        if (device.printDevice == null)
            device.initPrintDevice();
        device.deviceType = DeviceTypes.SCLocalAgent.getValue();
        device.isReachable = p.online;
        device.manufacturer = p.manufacturer;
        device.model = p.model;
        device.printDevice.serialNo = p.serialNo;
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DeviceDefinition devDef = DefinitionCache.getInstance(agentId).getDeviceDefinition(device);

        if (device.updateOptions.counters && p.lifeCount >= 0) {
            PrintCounter counter = new PrintCounter();
            counter.deviceId = device.deviceId;
            counter.counterType = CounterTypes.ReadOut.getValue();
            counter.lifeCount = p.lifeCount;
            counter.printerMono = p.monoCount;
            counter.printerColor = p.colorCount;
            counter.counterDate = now;
            counter.counterCheckDate = now;
            counter.recordTimestamp = now;
            counter.calculateTotals(devDef);
            device.printDevice.counters.addMaxCounter(counter);
            device.printDevice.lastCounterUpdate = now;
        }
        for (PrinterDetailInfo.SupplyInfo s : p.supplies) {
            Toner toner = device.printDevice.toners.getByIndex(s.index);
            if (toner == null && device.updateOptions.toners) {
                toner = new Toner(device);
                toner.tonerIndex = s.index;
                device.printDevice.toners.add(toner);
            }
            if (toner == null)
                continue;
            if (device.updateOptions.toners) {
                toner.tonerDescription = s.description;
                toner.tonerSerialNo = s.serialNo;
                toner.tonerColor = s.color;
                toner.tonerMaxLevel = s.maxLevel;
            }
            if (device.updateOptions.tonerLevels && (StringUtils.isNullOrEmpty(tonerId) || tonerId.equals(toner.tonerId))) {
                TonerLevel level = new TonerLevel(agentId);
                level.deviceId = device.deviceId;
                level.tonerId = toner.tonerId;
                level.tonerSerialNo = toner.tonerSerialNo;
                level.tonerMaxLevel = s.maxLevel;
                level.tonerLevel = s.level;
                level.levelLifecount = p.lifeCount;
                level.levelMonocount = p.monoCount;
                level.levelColorcount = p.colorCount;
                level.tonerLevelDate = now;
                level.tonerLevelCheckDate = now;
                level.recordTimestamp = now;
                level.calcTonerLevel(devDef, toner);
                toner.tonerLevels.addTonerLevel(level, true, devDef, LogHandler.getHandler(LogManager.logger).getLog());
                device.printDevice.lastTonerLevelUpdate = now;
            }
        }
        if (persist) {
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentId);
            if (device.updateOptions.counters)
                store.persistCounters(device);
            if (device.updateOptions.tonerLevels)
                store.persistTonerLevels(device);
        }
    }
}
