package components.core.snmp;

import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.manager.AgentManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Walks a device's MIB tree and saves the answers as a walk file (oid = TYPE: value lines) in the mibwalks folder. */
public class DeviceWalker {
    public static final String MIB2 = ".1.3.6.1.2.1";
    public static final String ENTERPRISES = ".1.3.6.1.4.1";

    private final NetworkDevice device;
    private final SnmpRequest request;
    private final String walkFile;
    private final List<SnmpPDU> result = new ArrayList<>();

    /** walkFile: file name in the mibwalks folder, null for manufacturer_model_ip_timestamp.walk */
    public DeviceWalker(NetworkDevice device, SnmpRequest request, String walkFile) {
        this.device = device;
        this.request = request;
        this.walkFile = walkFile;
    }

    /** Walks below startOid (mib-2 if null); full adds the enterprises subtree. */
    public DeviceWalker walk(String startOid, boolean full) throws SnmpException {
        SnmpAPI api = new SnmpAPI();
        result.addAll(api.snmpWalk(request, startOid == null ? MIB2 : startOid).getResultList().values());
        if (full) {
            result.addAll(api.snmpWalk(request, ENTERPRISES).getResultList().values());
        }
        return this;
    }

    /** Writes the walk and returns the file path. */
    public String saveWalk() throws IOException {
        String name = walkFile;
        if (StringUtils.isNullOrEmpty(name)) {
            name = String.format("%s_%s_%s_%s.walk", device.manufacturer, device.model, device.ipAddress,
                    new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())).replaceAll("[^\\w.\\-]", "_");
        }
        File file = new File(AgentManager.getInstance().getConfigHandler(device.agentId).getSystemConfig().getMibWalkPath(), name);
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            out.println("# " + device.getDeviceLogEntry());
            for (SnmpPDU p : result) {
                out.println(p);
            }
        }
        return file.getPath();
    }
}
