package components.core.snmp;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.contacts.Contact;
import components.common.enums.TonerColors;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.device.Cover;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.ManufacturerBrands;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerList;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * The SNMP engine: opens requests to devices and fills the device model from the OIDs of the device's definition.
 */
public class SnmpCore {
    public static Instrumentation instrumentation;

    private static final String HR_DEVICE_PRINTER = "1.3.6.1.2.1.25.3.1.5";
    private static SnmpCore instance;

    private final SnmpAPI snmpAPI = new SnmpAPI();
    private Logger snmpLog;

    private SnmpCore(boolean initLog) {
        if (initLog) {
            LogHandler.getHandler(LogManager.logger).initLogSnmp();
        }
        snmpLog = LogHandler.getHandler(LogManager.logger).logSnmp;
    }

    /** Creates the engine used by tracking and commands; initLog opens the snmplog. */
    public static synchronized SnmpCore initInstance(boolean initLog) {
        instance = new SnmpCore(initLog);
        return instance;
    }

    public static synchronized SnmpCore getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("SnmpCore has not been initialized.");
        }
        return instance;
    }

    /** A separate engine, e.g. for a network scan with its own log. */
    public static SnmpCore getNewInstance(boolean initLog) {
        return new SnmpCore(initLog);
    }

    public Logger getSnmpLog() {
        return snmpLog;
    }

    public void setSnmpLog(Logger snmpLog) {
        this.snmpLog = snmpLog;
    }

    public SnmpAPI getSnmpAPI() {
        return snmpAPI;
    }

    // ---------------------------------------------------------------- requests

    private SnmpConfig snmpConfig(NetworkDevice device) {
        return AgentManager.getInstance().getConfigHandler(device.agentId).getSnmpConfig();
    }

    /** Request to an address with the default SNMP setting. */
    public SnmpRequest getNewRequest(String ip) throws Exception {
        return new SnmpRequest(ip, ConfigManager.getCurrentConfig().getSnmpConfig().getDefaultSetting(), false);
    }

    public SnmpRequest getNewRequest(NetworkDevice device) throws Exception {
        return getNewRequest(device, null);
    }

    public SnmpRequest getNewRequest(NetworkDevice device, SnmpSetting setting) throws Exception {
        return newRequest(device, setting, false);
    }

    public SnmpRequest getNewWriteRequest(NetworkDevice device) throws Exception {
        return getNewWriteRequest(device, null);
    }

    public SnmpRequest getNewWriteRequest(NetworkDevice device, SnmpSetting setting) throws Exception {
        return newRequest(device, setting, true);
    }

    /** setting null: the device's own setting, else the default one. The IP address is resolved again first. */
    private SnmpRequest newRequest(NetworkDevice device, SnmpSetting setting, boolean write) throws Exception {
        if (setting == null) {
            setting = snmpConfig(device).getSetting(device.snmpConfigId);
            if (setting == null) {
                setting = snmpConfig(device).getDefaultSetting();
            }
        }
        String ip = NetworkManager.getInstance().getUpdatedIp(device).getHostAddress();
        SnmpRequest request = new SnmpRequest(ip, setting, write);
        if (device.printDevice != null && !StringUtils.isNullOrEmpty(device.printDevice.encoding)) {
            request.setCharset(Charset.forName(device.printDevice.encoding));
        }
        return request;
    }

    /** A request to a device that answers and, if it has a known MAC, is still the same device; null otherwise. */
    public SnmpRequest getNewValidatedRequest(NetworkDevice device, SnmpSetting setting) throws Exception {
        SnmpRequest request = getNewRequest(device, setting);
        try {
            if (checkDeviceIsReachable(device, request, true, 0)
                    && (StringUtils.isNullOrEmpty(device.macAddress) || validateDevice(device, request))) {
                return request;
            }
        } catch (SnmpException e) {
            if (!(e.getCause() instanceof MacValidateException)) {
                request.closeSession();
                throw e;
            }
            snmpLog.warning(e.getMessage());
        }
        request.closeSession();
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private DeviceDefinition definition(NetworkDevice device) throws IOException {
        return DefinitionCache.getInstance(device.agentId).getDeviceDefinition(device);
    }

    private SnmpPDU get(SnmpRequest request, String oid) throws SnmpException {
        return oid == null ? null : snmpAPI.snmpGet(request, oid);
    }

    private String getString(SnmpRequest request, String oid) throws SnmpException {
        SnmpPDU p = get(request, oid);
        return p == null ? null : p.getValue();
    }

    /** Rows of a table column below oid.deviceIndex, by row index. */
    private Map<Integer, SnmpPDU> column(SnmpRequest request, DeviceDefinition def, String datum, int deviceIndex) throws SnmpException {
        Map<Integer, SnmpPDU> rows = new TreeMap<>();
        String oid = def.get(datum);
        if (oid == null) {
            return rows;
        }
        String root = deviceIndex < 0 ? oid : oid + "." + deviceIndex;
        for (SnmpPDU p : snmpAPI.snmpWalk(request, root).getResultList().values()) {
            String index = p.getIndex(root);
            if (index.matches("\\d+")) {
                rows.put(Integer.parseInt(index), p);
            }
        }
        return rows;
    }

    private static int intOf(Map<Integer, SnmpPDU> rows, int index, int otherwise) {
        SnmpPDU p = rows.get(index);
        return p == null ? otherwise : p.getValueAsInt();
    }

    private static String textOf(Map<Integer, SnmpPDU> rows, int index) {
        SnmpPDU p = rows.get(index);
        return p == null ? null : p.getValue();
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private static int index(NetworkDevice device) {
        if (device.printDevice == null) {
            device.initPrintDevice();
        }
        return device.printDevice.deviceIndex;
    }

    private static void clearFlag(NetworkDevice device, TrackingWarningFlags flag) {
        device.trackingWarningFlags &= ~flag.getValue();
    }

    // ---------------------------------------------------------------- checks

    /** Asks the device for its sysObjectID; logFailure logs a device that does not answer. */
    public boolean checkDeviceIsReachable(NetworkDevice device, SnmpRequest request, boolean logFailure, int jobId) throws Exception {
        try {
            boolean reachable = get(request, definition(device).get("sysObjectID")) != null;
            device.isReachable = reachable;
            return reachable;
        } catch (SnmpException e) {
            if (!(e.getCause() instanceof TimeoutException)) {
                throw e;
            }
            if (logFailure) {
                snmpLog.info(String.format("SNMP JobId: %d Device: %s not reachable with SNMP setting %s", jobId, device.getDeviceLogEntry(),
                        ((SnmpSetting) request.getConfig()).getConfigName()));
            }
            device.isReachable = false;
            return false;
        }
    }

    private String fetchMac(SnmpRequest request, DeviceDefinition def) throws SnmpException {
        for (SnmpPDU p : column(request, def, "ifPhysAddress", -1).values()) {
            String mac = p.getValueAsHex().toUpperCase();
            if (mac.length() == 17 && !mac.equals("00:00:00:00:00:00")) {
                return mac;
            }
        }
        return null;
    }

    /** Checks that the device still has the MAC address it was stored with (or stores the first one seen). */
    public boolean validateDevice(NetworkDevice device, SnmpRequest request) throws Exception {
        String mac = fetchMac(request, definition(device));
        if (mac == null) {
            throw new SnmpException(String.format("Unable to validate device %s: it reports no MAC address", device.getDeviceLogEntry()),
                    new MacValidateException("no MAC address", false));
        }
        if (StringUtils.isNullOrEmpty(device.macAddress)) {
            device.macAddress = mac;
        } else if (!mac.equalsIgnoreCase(device.macAddress)) {
            device.trackingWarningFlags |= TrackingWarningFlags.DeviceValidate.getValue();
            device.isReachable = false;
            throw new SnmpException(String.format("Device validation failed for %s: MAC address %s expected, %s found", device.getDeviceLogEntry(),
                    device.macAddress, mac), new MacValidateException("MAC address differs", true));
        }
        clearFlag(device, TrackingWarningFlags.DeviceValidate);
        return true;
    }

    // ---------------------------------------------------------------- identification

    /** Device type, printer index (hrDeviceIndex), manufacturer and model. */
    public void getDeviceTypeAndIndex(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        String sysObjectID = getString(request, def.get("sysObjectID"));
        String sysDescr = getString(request, def.get("sysDescr"));
        int printerIndex = -1;
        for (Map.Entry<Integer, SnmpPDU> e : column(request, def, "hrDeviceType", -1).entrySet()) {
            if (e.getValue().getValue().replaceFirst("^\\.", "").equals(HR_DEVICE_PRINTER)) {
                printerIndex = e.getKey();
                break;
            }
        }
        if (printerIndex < 0 && def.get("counter.life") != null) {
            // no Host-Resources printer entry, but a Printer-MIB marker: the first index is the printer's
            for (SnmpPDU p : snmpAPI.snmpWalk(request, def.get("counter.life")).getResultList().values()) {
                printerIndex = Integer.parseInt(p.getIndex(def.get("counter.life")).split("\\.")[0]);
                break;
            }
        }
        String manufacturer = sysObjectID == null ? null : DefinitionCache.getInstance(device.agentId).getManufacturer(sysObjectID);
        String model;
        if (printerIndex >= 0) {
            device.deviceType = DeviceTypes.Printer.getValue();
            device.initPrintDevice();
            device.printDevice.deviceIndex = printerIndex;
            device.printDevice.printerIndex = printerIndex;
            model = getString(request, def.get("hrDeviceDescr") + "." + printerIndex);
        } else {
            device.deviceType = DeviceTypes.Other.getValue();
            model = sysDescr == null ? null : sysDescr.split("[\\r\\n]")[0];
        }
        if (StringUtils.isNullOrEmpty(model)) {
            model = sysDescr;
        }
        if (manufacturer == null && !StringUtils.isNullOrEmpty(model)) {
            manufacturer = model.trim().split("\\s+")[0];
        }
        if (manufacturer != null && model != null && model.toLowerCase().startsWith(manufacturer.toLowerCase() + " ")) {
            model = model.substring(manufacturer.length()).trim();
        }
        manufacturer = preferredBrand(device, manufacturer, sysDescr + " " + model);
        if (StringUtils.isNullOrEmpty(device.cmanufacturer) && manufacturer != null) {
            device.manufacturer = manufacturer;
        }
        if (StringUtils.isNullOrEmpty(device.cmodel) && model != null
                && (StringUtils.isNullOrEmpty(device.model) || snmpConfig(device).isAllowModelUpdateOnScan())) {
            device.model = model;
        }
        device.updateTimestamp();
    }

    /** A manufacturer's brand from the preferred brands when the device names it. */
    private String preferredBrand(NetworkDevice device, String manufacturer, String text) {
        if (manufacturer == null) {
            return null;
        }
        for (ManufacturerBrands b : AgentManager.getInstance().getConfigHandler(device.agentId).getPreferredBrands().manufacturers) {
            if (manufacturer.equalsIgnoreCase(b.manufacturer) && text.toLowerCase().contains(b.preferredBrand.toLowerCase())) {
                return b.preferredBrand;
            }
        }
        return manufacturer;
    }

    /** Character set of the printer's texts (prtLocalizationCharacterSet, IANA MIBenum). */
    public void getPrintDeviceEncoding(NetworkDevice device, SnmpRequest request) throws Exception {
        Map<Integer, SnmpPDU> sets = column(request, definition(device), "characterSet", index(device));
        if (sets.isEmpty()) {
            return;
        }
        String charset;
        switch (sets.values().iterator().next().getValueAsInt()) {
            case 3: charset = "US-ASCII"; break;
            case 4: charset = "ISO-8859-1"; break;
            case 17: charset = "Shift_JIS"; break;
            case 2252: charset = "windows-1252"; break;
            default: charset = "UTF-8";
        }
        device.printDevice.encoding = charset;
        request.setCharset(Charset.forName(charset));
    }

    /** System description and name, and the MAC address if asked for or still unknown. */
    public void getDeviceInformations(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        request.addOID(def.get("sysDescr"));
        request.addOID(def.get("sysName"));
        Map<String, SnmpPDU> r = snmpAPI.snmpGet(request).getResultList();
        SnmpPDU descr = r.get(def.get("sysDescr"));
        SnmpPDU sysName = r.get(def.get("sysName"));
        if (descr != null && device.printDevice != null) {
            device.printDevice.description = descr.getValue();
        }
        if (sysName != null && !StringUtils.isNullOrEmpty(sysName.getValue())
                && (StringUtils.isNullOrEmpty(device.name) || device.name.equals(device.ipAddress))) {
            device.name = sysName.getValue();
        }
        if (device.updateOptions.macAddress || StringUtils.isNullOrEmpty(device.macAddress)) {
            String mac = fetchMac(request, def);
            if (mac != null) {
                device.macAddress = mac;
            }
        }
    }

    /** Serial number, model, colorants and the definition's firmware and MFP data. */
    public void getPrintDeviceInformations(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        int idx = index(device);
        String serial = getString(request, def.get("serialNo") == null ? null : def.get("serialNo") + "." + idx);
        if (!StringUtils.isNullOrEmpty(serial)) {
            device.printDevice.serialNo = serial;
        }
        String firmware = getString(request, def.get("firmware"));
        if (firmware != null) {
            device.printDevice.firmware = firmware;
        }
        Map<Integer, SnmpPDU> process = column(request, def, "processColorants", idx);
        Map<Integer, SnmpPDU> spot = column(request, def, "spotColorants", idx);
        device.printDevice.numberOfProcessColors = intOf(process, 1, device.printDevice.numberOfProcessColors);
        device.printDevice.numberOfSpotColors = intOf(spot, 1, device.printDevice.numberOfSpotColors);
        device.printDevice.isColor = device.printDevice.numberOfProcessColors > 1;
        device.printDevice.isMFP = Boolean.parseBoolean(def.get("mfp"));
        device.updateTimestamp();
    }

    /** hrDeviceStatus and hrPrinterStatus of the printer. */
    public void getDeviceStatus(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        int idx = index(device);
        request.addOID(def.get("hrDeviceStatus") + "." + idx);
        request.addOID(def.get("hrPrinterStatus") + "." + idx);
        Map<String, SnmpPDU> r = snmpAPI.snmpGet(request).getResultList();
        SnmpPDU status = r.get(def.get("hrDeviceStatus") + "." + idx);
        SnmpPDU printer = r.get(def.get("hrPrinterStatus") + "." + idx);
        if (status == null && printer == null) {
            throw new SnmpException("Device reports no status: " + device.getDeviceLogEntry());
        }
        if (status != null) {
            device.printDevice.deviceStatus = status.getValueAsInt();
        }
        if (printer != null) {
            device.printDevice.printerStatus = printer.getValueAsInt();
        }
        device.printDevice.lastStatusUpdate = now();
        clearFlag(device, TrackingWarningFlags.Status);
    }

    // ---------------------------------------------------------------- counters

    /** Life count of marker 1 and the definition's single counters; useTotalOIDs reads the totals from the device. */
    public void getDevicePrintCounters(NetworkDevice device, SnmpRequest request, boolean useTotalOIDs) throws Exception {
        DeviceDefinition def = definition(device);
        int idx = index(device);
        Map<String, String> oids = new LinkedHashMap<>();
        if (def.get("counter.life") != null) {
            oids.put("life", def.get("counter.life") + "." + idx + ".1");
        }
        for (String c : new String[] { "printerMono", "printerColor", "copierMono", "copierColor", "faxMono", "totalMono", "totalColor" }) {
            if (def.get("counter." + c) != null) {
                oids.put(c, def.get("counter." + c));
            }
        }
        for (String oid : oids.values()) {
            request.addOID(oid);
        }
        Map<String, SnmpPDU> r = snmpAPI.snmpGet(request).getResultList();
        if (r.isEmpty()) {
            throw new SnmpException("Device reports no page counter: " + device.getDeviceLogEntry());
        }
        PrintCounter counter = new PrintCounter();
        counter.deviceId = device.deviceId;
        counter.counterType = CounterTypes.ReadOut.getValue();
        counter.lifeCount = value(r, oids.get("life"));
        counter.printerMono = value(r, oids.get("printerMono"));
        counter.printerColor = value(r, oids.get("printerColor"));
        counter.copierMono = value(r, oids.get("copierMono"));
        counter.copierColor = value(r, oids.get("copierColor"));
        counter.faxMono = value(r, oids.get("faxMono"));
        counter.calculateTotals(definition(device));
        if (useTotalOIDs || snmpConfig(device).isUseTotalOIDs()) {
            if (oids.containsKey("totalMono")) {
                counter.totalMono = value(r, oids.get("totalMono"));
            }
            if (oids.containsKey("totalColor")) {
                counter.totalColor = value(r, oids.get("totalColor"));
            }
        }
        counter.counterDate = counter.counterCheckDate = counter.recordTimestamp = now();
        device.printDevice.counters.addMaxCounter(counter);
        device.printDevice.lastCounterUpdate = counter.counterCheckDate;
        clearFlag(device, TrackingWarningFlags.Counters);
    }

    private static long value(Map<String, SnmpPDU> r, String oid) {
        SnmpPDU p = oid == null ? null : r.get(oid);
        return p == null ? -99999 : p.getValueAsLong();
    }

    public void getKyoLocalAgentCounterData(NetworkDevice device, SnmpRequest request) throws Exception {
        getDevicePrintCounters(device, request, false);
    }

    public void getKyoLocalAgentStatus(NetworkDevice device, SnmpRequest request) throws Exception {
        getDeviceStatus(device, request);
    }

    // ---------------------------------------------------------------- supplies

    /** The marker supplies (prtMarkerSuppliesTable) with their colorants; known supplies are updated in place. */
    public void getDeviceToners(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        int idx = index(device);
        Map<Integer, SnmpPDU> desc = column(request, def, "supply.description", idx);
        if (desc.isEmpty()) {
            throw new SnmpException("Device reports no supplies: " + device.getDeviceLogEntry());
        }
        Map<Integer, SnmpPDU> type = column(request, def, "supply.type", idx);
        Map<Integer, SnmpPDU> max = column(request, def, "supply.maxCapacity", idx);
        Map<Integer, SnmpPDU> colorantIndex = column(request, def, "supply.colorantIndex", idx);
        Map<Integer, SnmpPDU> colorant = column(request, def, "colorant.value", idx);
        for (int i : desc.keySet()) {
            Toner toner = device.printDevice.toners.getByIndex(i);
            boolean added = toner == null;
            if (added) {
                toner = new Toner(device);
                toner.tonerIndex = i;
                device.printDevice.toners.add(toner);
            }
            int maxLevel = intOf(max, i, toner.tonerMaxLevel);
            boolean changed = added || maxLevel != toner.tonerMaxLevel || !desc.get(i).getValue().equals(toner.tonerDescription);
            toner.tonerDescription = desc.get(i).getValue();
            toner.tonerType = intOf(type, i, toner.tonerType);
            toner.tonerMaxLevel = maxLevel;
            toner.colorIndex = intOf(colorantIndex, i, 0);
            String color = toner.colorIndex > 0 ? textOf(colorant, toner.colorIndex) : null;
            toner.tonerColor = color != null ? TonerColors.getFromText(color).getValue()
                    : Toner.coloredTonerSet.contains(toner.tonerType) ? TonerColors.getFromText(toner.tonerDescription).getValue() : TonerColors.unset.getValue();
            if (changed) {
                device.reassignPart(toner);
                toner.updateTimestamp();
            }
        }
        clearFlag(device, TrackingWarningFlags.Toners);
    }

    public void getDeviceTonersLevels(NetworkDevice device, SnmpRequest request) throws Exception {
        readLevels(device, request, device.printDevice.toners, false);
    }

    /** Levels of the given supplies only (e.g. the inconsistent ones). */
    public void getDeviceTonersLevels(NetworkDevice device, SnmpRequest request, TonerList toners) throws Exception {
        if (!toners.isEmpty()) {
            readLevels(device, request, toners, false);
        }
    }

    /**
     * Levels of one supply (all if tonerId is empty) for a supply command: accept stores the readings whatever they
     * are (accepted inconsistent levels), refetchToners reads the supplies first (a cartridge may have been swapped).
     */
    public void getDeviceTonersLevels(NetworkDevice device, SnmpRequest request, String tonerId, boolean accept, boolean refetchToners) throws Exception {
        if (refetchToners) {
            getDeviceToners(device, request);
        }
        TonerList toners = device.printDevice.toners;
        if (!StringUtils.isNullOrEmpty(tonerId)) {
            toners = new TonerList();
            if (device.printDevice.toners.getById(tonerId) != null) {
                toners.add(device.printDevice.toners.getById(tonerId));
            }
        }
        readLevels(device, request, toners, accept);
    }

    private void readLevels(NetworkDevice device, SnmpRequest request, TonerList toners, boolean accept) throws Exception {
        DeviceDefinition def = definition(device);
        int idx = index(device);
        Map<Integer, SnmpPDU> levels = column(request, def, "supply.level", idx);
        Map<Integer, SnmpPDU> max = column(request, def, "supply.maxCapacity", idx);
        if (levels.isEmpty()) {
            throw new SnmpException("Device reports no supply levels: " + device.getDeviceLogEntry());
        }
        Timestamp now = now();
        boolean success = true;
        boolean inconsistent = false;
        for (Toner toner : toners) {
            if (!levels.containsKey(toner.tonerIndex)) {
                success = false;
                continue;
            }
            TonerLevel level = new TonerLevel(device.agentId);
            level.deviceId = device.deviceId;
            level.tonerId = toner.tonerId;
            level.tonerSerialNo = toner.tonerSerialNo;
            level.tonerMaxLevel = intOf(max, toner.tonerIndex, toner.tonerMaxLevel);
            if (level.tonerMaxLevel > 0 && level.tonerMaxLevel != toner.tonerMaxLevel) {
                toner.tonerMaxLevel = level.tonerMaxLevel;
                device.reassignPart(toner);
            }
            level.tonerLevel = levels.get(toner.tonerIndex).getValueAsInt();
            level.tonerLevelDate = level.tonerLevelCheckDate = level.recordTimestamp = now;
            level.calcTonerLevel(def, toner);
            if (level.tonerPercentLevel == -99999) {
                snmpLog.warning(String.format("Unable to receive Supply Level for Device: %s and Supply %d - %s", device.getDeviceLogEntry(),
                        toner.tonerIndex, toner.tonerDescription));
                success = false;
            }
            int added = toner.tonerLevels.addTonerLevel(level, accept, def, snmpLog);
            if (added == TonerLevelList.INCONSISTENT) {
                snmpLog.warning(String.format("Received inconsistent Supply Level for Device: %s and Supply %d - %s: %d", device.getDeviceLogEntry(),
                        toner.tonerIndex, toner.tonerDescription, level.tonerPercentLevel));
                inconsistent = true;
            } else if (added == TonerLevelList.POSSIBLE_CHANGE) {
                toner.recordTimestamp = now;
            }
        }
        if (success) {
            clearFlag(device, TrackingWarningFlags.TonerLevels);
        } else {
            device.trackingWarningFlags |= TrackingWarningFlags.TonerLevels.getValue();
        }
        if (inconsistent) {
            device.trackingWarningFlags |= TrackingWarningFlags.TonerLevelsInconsistent.getValue();
        } else if (toners.getInconsistent().isEmpty()) {
            clearFlag(device, TrackingWarningFlags.TonerLevelsInconsistent);
        }
        device.printDevice.lastTonerLevelUpdate = now;
    }

    // ---------------------------------------------------------------- covers, console, alerts

    public void getDeviceCovers(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        Map<Integer, SnmpPDU> desc = column(request, def, "cover.description", index(device));
        for (Map.Entry<Integer, SnmpPDU> e : desc.entrySet()) {
            Cover cover = device.printDevice.covers.getByIndex(e.getKey());
            if (cover == null) {
                cover = new Cover();
                cover.coverIndex = e.getKey();
                cover.deviceId = device.deviceId;
                device.printDevice.covers.add(cover);
            }
            cover.coverDesc = e.getValue().getValue();
        }
        clearFlag(device, TrackingWarningFlags.Covers);
    }

    public void getDeviceCoversStatus(NetworkDevice device, SnmpRequest request) throws Exception {
        Map<Integer, SnmpPDU> status = column(request, definition(device), "cover.status", index(device));
        for (Cover cover : device.printDevice.covers) {
            cover.coverStatus = intOf(status, cover.coverIndex, cover.coverStatus);
        }
        clearFlag(device, TrackingWarningFlags.CoverStates);
    }

    /** Display lines and the lights that are on. */
    public void getDeviceConsole(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        int idx = index(device);
        device.printDevice.console.displayLines.clear();
        for (SnmpPDU p : column(request, def, "console.displayText", idx).values()) {
            device.printDevice.console.displayLines.add(p.getValue());
        }
        Map<Integer, SnmpPDU> onTime = column(request, def, "console.lightOnTime", idx);
        Map<Integer, SnmpPDU> lightDesc = column(request, def, "console.lightDescription", idx);
        device.printDevice.console.lights.clear();
        for (Map.Entry<Integer, SnmpPDU> e : lightDesc.entrySet()) {
            if (intOf(onTime, e.getKey(), 0) > 0) {
                device.printDevice.console.lights.add(e.getValue().getValue());
            }
        }
        clearFlag(device, TrackingWarningFlags.Console);
    }

    /** The printer's alert table, merged into the device's alerts. */
    public void getDeviceAlerts(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        int idx = index(device);
        Map<Integer, SnmpPDU> code = column(request, def, "alert.code", idx);
        Map<Integer, SnmpPDU> severity = column(request, def, "alert.severity", idx);
        Map<Integer, SnmpPDU> training = column(request, def, "alert.trainingLevel", idx);
        Map<Integer, SnmpPDU> group = column(request, def, "alert.group", idx);
        Map<Integer, SnmpPDU> groupIndex = column(request, def, "alert.groupIndex", idx);
        Map<Integer, SnmpPDU> location = column(request, def, "alert.location", idx);
        Map<Integer, SnmpPDU> desc = column(request, def, "alert.description", idx);
        DeviceAlertList fetched = new DeviceAlertList(device);
        for (Map.Entry<Integer, SnmpPDU> e : code.entrySet()) {
            int i = e.getKey();
            DeviceAlert alert = new DeviceAlert(device);
            alert.alertIndex = i;
            alert.alertCode = e.getValue().getValueAsInt();
            alert.alertLevel = intOf(severity, i, 0);
            alert.alertTrainingLevel = intOf(training, i, 0);
            alert.alertGroup = intOf(group, i, 0);
            alert.alertGroupIndex = intOf(groupIndex, i, 0);
            alert.alertLocation = intOf(location, i, 0);
            alert.alertDescription = textOf(desc, i);
            fetched.add(alert);
        }
        device.printDevice.alerts.updateAlerts(fetched, device.agentId, request, true, def, snmpLog);
        device.printDevice.lastAlertsUpdate = now();
        clearFlag(device, TrackingWarningFlags.Alerts);
    }

    // ---------------------------------------------------------------- trays

    public void getDeviceInputTrays(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        int idx = index(device);
        Map<Integer, SnmpPDU> name = column(request, def, "input.name", idx);
        Map<Integer, SnmpPDU> desc = column(request, def, "input.description", idx);
        Map<Integer, SnmpPDU> media = column(request, def, "input.mediaName", idx);
        for (int i : name.keySet()) {
            InputTray tray = device.printDevice.inputTrays.getByIndex(i);
            if (tray == null) {
                tray = new InputTray();
                tray.trayIndex = i;
                device.printDevice.inputTrays.add(tray);
            }
            tray.trayName = textOf(name, i);
            tray.trayDesc = StringUtils.isNullOrEmpty(textOf(desc, i)) ? tray.trayName : textOf(desc, i);
            tray.trayMediaName = textOf(media, i);
        }
        clearFlag(device, TrackingWarningFlags.InputTrays);
    }

    public void getDeviceInputTraysLevels(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        int idx = index(device);
        Map<Integer, SnmpPDU> max = column(request, def, "input.maxCapacity", idx);
        Map<Integer, SnmpPDU> level = column(request, def, "input.currentLevel", idx);
        for (InputTray tray : device.printDevice.inputTrays) {
            tray.trayMaxLevel = intOf(max, tray.trayIndex, tray.trayMaxLevel);
            tray.trayLevel = intOf(level, tray.trayIndex, tray.trayLevel);
            tray.calcTrayLevel(device, def);
        }
        device.printDevice.lastInputTrayLevelUpdate = now();
        clearFlag(device, TrackingWarningFlags.InputTrayLevels);
    }

    public void getDeviceOutputTrays(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        int idx = index(device);
        Map<Integer, SnmpPDU> name = column(request, def, "output.name", idx);
        Map<Integer, SnmpPDU> desc = column(request, def, "output.description", idx);
        for (int i : name.keySet()) {
            OutputTray tray = device.printDevice.outputTrays.getByIndex(i);
            if (tray == null) {
                tray = new OutputTray();
                tray.trayIndex = i;
                tray.deviceId = device.deviceId;
                device.printDevice.outputTrays.add(tray);
            }
            tray.trayName = textOf(name, i);
            tray.trayDesc = StringUtils.isNullOrEmpty(textOf(desc, i)) ? tray.trayName : textOf(desc, i);
        }
        clearFlag(device, TrackingWarningFlags.OutputTrays);
    }

    public void getDeviceOutputTraysLevels(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        int idx = index(device);
        Map<Integer, SnmpPDU> max = column(request, def, "output.maxCapacity", idx);
        Map<Integer, SnmpPDU> remaining = column(request, def, "output.remainingCapacity", idx);
        Map<Integer, SnmpPDU> status = column(request, def, "output.status", idx);
        for (OutputTray tray : device.printDevice.outputTrays) {
            tray.trayMaxLevel = intOf(max, tray.trayIndex, tray.trayMaxLevel);
            tray.trayLevel = intOf(remaining, tray.trayIndex, tray.trayLevel);
            tray.trayStatus = intOf(status, tray.trayIndex, tray.trayStatus);
        }
        clearFlag(device, TrackingWarningFlags.OutputTrayLevels);
    }

    // ---------------------------------------------------------------- client and management data

    /** Version of the SequiMe client on the device, where its definition names the OID. */
    public void getSequiMeVersion(NetworkDevice device, SnmpRequest request) throws Exception {
        String version = getString(request, definition(device).get("clientVersion"));
        if (version != null) {
            device.printDevice.clientVersion = version;
        }
    }

    /** Writes the device's name (if allowed), location and manager to sysName, sysLocation and sysContact. */
    public void setManagementData(NetworkDevice device, SnmpRequest request) throws Exception {
        DeviceDefinition def = definition(device);
        Map<String, Object> values = new LinkedHashMap<>();
        if (snmpConfig(device).isAllowHostnameSet() && !StringUtils.isNullOrEmpty(device.name)) {
            values.put(def.get("sysName"), device.name);
        }
        Contact location = device.contactId == null ? null : device.getContact();
        if (location != null) {
            values.put(def.get("sysLocation"), (location.getAddressPart1() + " " + location.getAddressPart2()).trim());
        }
        Contact manager = device.managerId == null ? null : device.getManager();
        if (manager != null) {
            values.put(def.get("sysContact"), manager.fqName3());
        }
        if (!values.isEmpty()) {
            snmpAPI.snmpSet(request, values);
            snmpLog.info(String.format("Management data set on device %s: %s", device.getDeviceLogEntry(), values.values()));
        }
        clearFlag(device, TrackingWarningFlags.pendingSet);
    }
}
