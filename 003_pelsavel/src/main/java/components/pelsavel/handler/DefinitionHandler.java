package components.pelsavel.handler;

import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.interfaces.IDefinitionHandler;
import components.core.manager.LockManager;
import components.core.snmp.DeviceWalker;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpRequest;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Device definitions of the agent (deviceDefs folder) and MIB walks of devices
 */
public class DefinitionHandler implements IDefinitionHandler {

    private DefinitionHandler() {
    }

    public static IDefinitionHandler getNewInstance(String agentId) throws Exception {
        return new DefinitionHandler();
    }

    /**
     * Loads every definition file of the folder. A corrupted file is logged and, with disableCorrupt, renamed
     * to *.corrupt so that it no longer breaks the loading of the others.
     *
     * @return true if all files are valid
     */
    public static boolean validateDefinitionPath(String path, boolean logValid, boolean disableCorrupt, Logger log) {
        File[] files = new File(path).listFiles((d, n) -> n.endsWith(".properties") && !n.equals(DefinitionCache.MANUFACTURERS_FILE));
        if (files == null) {
            log.warning("Device definition folder not found: " + path);
            return false;
        }
        boolean valid = true;
        for (File file : files) {
            try {
                DeviceDefinition.load(file);
                if (logValid) {
                    log.fine("Device definition valid: " + file.getName());
                }
            } catch (IOException e) {
                valid = false;
                log.warning("Corrupted device definition " + file.getName() + ": " + e.getMessage());
                if (disableCorrupt && file.renameTo(new File(file.getPath() + ".corrupt"))) {
                    log.warning("Device definition " + file.getName() + " disabled");
                }
            }
        }
        return valid;
    }

    @Override
    public DeviceWalker mibWalk(NetworkDevice device, String startOid, String walkFile, boolean full) throws Exception {
        SnmpRequest request = null;
        LockManager.getInstance().getSnmpLock();
        try {
            request = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
            if (request == null) {
                return null;
            }
            return new DeviceWalker(device, request, walkFile).walk(startOid, full);
        } finally {
            LockManager.getInstance().freeSnmpLock();
            if (request != null) {
                request.closeSession();
            }
        }
    }
}
