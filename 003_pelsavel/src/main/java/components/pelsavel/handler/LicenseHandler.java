package components.pelsavel.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import components.base.cipher.Utils;
import components.base.license.LicenseKeyList;
import components.base.log.LogManager;
import components.base.utils.Base64;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;
import components.core.configuration.AgentConfig;
import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.ILicenseHandler;
import components.pelsavel.manager.AgentManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Licences of the agent. The keys come only from the licence server (KeyUpdate) and are kept in the agent
 * config. A key is Base64 of the key data encrypted with the agent id, so it holds only for this agent; the
 * data is JSON: {"agentId", "dealerNo", "devices" (device licences), "flat" (no device limit),
 * "licenseUntil" / "supportUntil" (epoch ms)}. Without a valid key no device gets a licence.
 */
public class LicenseHandler implements ILicenseHandler {

    private static final ObjectMapper mapper = new ObjectMapper();

    private final String agentId;
    private int licensedDevices = 0;
    private boolean flat = false;
    private String dealerNo = null;
    private Date licenseUntil = null;
    private Date supportUntil = null;

    private LicenseHandler(String agentId) {
        this.agentId = agentId;
    }

    public static ILicenseHandler getNewInstance(String agentId) throws Exception {
        LicenseHandler instance = new LicenseHandler(agentId);
        instance.resetLicenses();
        return instance;
    }

    /** the key data, or null if the key is not one of this agent */
    private JsonNode decodeKey(String key) {
        try {
            JsonNode data = mapper.readTree(Utils.passwordDecrypt(agentId, Base64.decode(key)));
            return agentId.equals(data.path("agentId").asText()) ? data : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public AgentConfig getAgentLicenses() {
        return AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig();
    }

    /** sums the licences of the valid, unexpired keys */
    @Override
    public synchronized void resetLicenses() throws Exception {
        licensedDevices = 0;
        flat = false;
        dealerNo = null;
        licenseUntil = null;
        supportUntil = null;
        long now = System.currentTimeMillis();
        for (LicenseKeyList.LicenseKey key : getAgentLicenses().getLicenses()) {
            JsonNode data = decodeKey(key.key);
            if (data == null || !key.valid) {
                continue;
            }
            if (data.has("licenseUntil") && data.get("licenseUntil").asLong() >= now) {
                licensedDevices += data.path("devices").asInt(0);
                flat |= data.path("flat").asBoolean(false);
                licenseUntil = later(licenseUntil, data.get("licenseUntil").asLong());
            }
            if (data.has("supportUntil")) {
                supportUntil = later(supportUntil, data.get("supportUntil").asLong());
            }
            if (dealerNo == null && data.hasNonNull("dealerNo")) {
                dealerNo = data.get("dealerNo").asText();
            }
        }
    }

    private static Date later(Date date, long time) {
        return (date == null || date.getTime() < time) ? new Date(time) : date;
    }

    @Override
    public void checkKeys() throws Exception {
        processLicenses();
    }

    /** hands the device licences to the licensed devices in the order they were added */
    @Override
    public synchronized void processLicenses() throws Exception {
        resetLicenses();
        int free = hasLicense() ? (flat ? Integer.MAX_VALUE : licensedDevices) : 0;
        List<NetworkDevice> devices = new ArrayList<>();
        for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(agentId).getPrintDevices()) {
            if (d.useLicense && (d.isPrinter() || d.isScanner())) {
                devices.add(d);
            } else {
                d.hasLicense = false;
            }
        }
        devices.sort(Comparator.comparing((NetworkDevice d) -> d.deviceAdded == null ? new Date(0) : d.deviceAdded));
        for (NetworkDevice d : devices) {
            d.hasLicense = free-- > 0;
        }
    }

    /** takes a key from the licence server; a key that is not valid for this agent is refused */
    @Override
    public synchronized void addLicenseKey(String key) throws Exception {
        if (decodeKey(key) == null) {
            throw new Exception("Invalid license key");
        }
        LicenseKeyList keys = getAgentLicenses().getLicenses();
        for (LicenseKeyList.LicenseKey k : keys) {
            if (k.key.equals(key)) {
                return;
            }
        }
        keys.add(new LicenseKeyList.LicenseKey(key, !getAgentLicenses().isInvalid()));
        getAgentLicenses().save(AgentManager.getInstance().getConfigHandler(agentId).getConfigPath(), true, true, false);
        processLicenses();
        LogManager.logger.getLog().info("License key added for Agent: " + agentId);
    }

    /** the client number of the agent is the dealer number of its licence */
    @Override
    public void setLicenseDealerCode() {
        if (StringUtils.isNullOrEmpty(dealerNo)) {
            return;
        }
        IContactHandler contacts = AgentManager.getInstance().getContactHandler(agentId);
        contacts.getClient().contactNo = dealerNo;
        try {
            contacts.importClient(contacts.getClient());
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    @Override
    public UpdateRequest buildUpdateRequest(int productType) throws Exception {
        UpdateRequest request = new UpdateRequest();
        request.productId = agentId;
        request.productType = productType;
        request.updateVersion = RuntimeUtils.getInstance().getPackage("pelsavel.service").implementationVersion;
        return request;
    }

    @Override
    public boolean hasLicense() {
        AgentConfig config = getAgentLicenses();
        return !config.isInvalid() && !config.isLicenseLocked() && licenseUntil != null && (flat || licensedDevices > 0);
    }

    @Override
    public boolean hasSupport() {
        return !getAgentLicenses().isSupportInvalid() && supportUntil != null && supportUntil.after(new Date());
    }

    @Override
    public boolean isFlatEnabled() {
        return flat && hasLicense();
    }

    @Override
    public Date getLicenseUntil() {
        return licenseUntil;
    }

    @Override
    public Date getSupportUntil() {
        return supportUntil;
    }
}
