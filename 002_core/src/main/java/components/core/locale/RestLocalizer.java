package components.core.locale;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

/**
 * Message texts in one language: English below, other languages from /locale/RestLocalizer_xx.properties
 */
public class RestLocalizer {

    private final Properties translations = new Properties();

    // network scan
    public String scanWait = "Another scan is running, waiting for it to finish...";
    public String scanWaitTask = "Waiting for the running device checks to finish...";
    public String startSearch = "Starting network search.";
    public String startSearchGroup = "Starting network search for device group %s.";
    public String endSearch = "Network search finished: %s print devices and %s other devices found.";
    public String deviceFound = "Device found: %s (%s)";
    public String knownPrinterFound = "Known print device found: %s (%s, %s %s)";
    public String invalidIpRange = "Invalid IP range from %s to %s, skipped.";
    public String startIP4Search = "Searching IPv4 addresses from %s to %s (%s addresses)";
    public String andIP4Search = "and IPv4 addresses from %s to %s (%s addresses)";
    public String totalIP4Search = "%s addresses in total, using %s threads.";
    public String endIP4Search = "IPv4 search finished.";
    public String abortIP4Search = "IPv4 search aborted.";
    public String endIP4Range = "Finished IPv4 range from %s to %s.";
    public String scanResult = "Scan result: %s print devices, %s new, %s missing.";
    public String allreadyScanning = "A network scan is already running.";
    public String addManaged = "%s (%s, %s %s) added as managed device.";
    public String addUnmanaged = "%s (%s, %s %s) added as unmanaged device.";
    public String addNoLicense = "%s (%s, %s %s) has no free license.";
    public String addKnown = "%s (%s, %s %s) is already known.";
    public String addFailed = "%s (%s, %s %s) could not be added.";
    public String addFailedGeneral = "%s (%s, %s %s) could not be added because of an error.";
    public String addIgnored = "%s (%s, %s %s) is ignored.";
    public String addGroupCreated = "%s (%s, %s %s) added to the new device group %s.";
    // backend and commands
    public String invalidRestCall = "Invalid REST call: %s";
    public String missingAgentId = "The agent id is missing.";
    public String unknownAgentId = "Unknown agent id.";
    public String invalidInterfaceParameteres = "IP address, net mask, gateway and DNS server are required without DHCP.";
    public String remoteCmdRequested = "The command has been requested.";
    public String syncSuccess = "Synchronisation finished.";
    public String noLicense = "The device has no license.";
    public String licenseDeactivated = "The license of the device is deactivated.";
    public String deviceMacInvalid = "The MAC address of the device does not match.";
    public String deviceNotReachable = "The device is not reachable.";
    public String supplyAllreadyOrdered = "The supply has already been ordered.";
    public String incompatibleConfigSetVersion = "The configuration set is not compatible with this agent.";
    public String oldConfigSetVersion = "The configuration set was made by an older agent; some settings may be missing.";
    public String empty = "empty";
    public String low = "low";
    // updates and licence keys
    public String updateWrongProduct = "The update package is not made for this product.";
    public String updateWrongBrand = "The update package is not made for this brand.";
    public String noUpdateSupport = "The update requires a valid support contract.";
    public String downgradeNotAllowed = "A downgrade is not allowed.";
    public String agentUpdateAvailable = "A new agent update to version %s from %s is available.";
    public String agentUpdateAvailableNoSupport = "A new agent update to version %s from %s is available, but your support contract has expired.";
    public String noAgentUpdateAvailable = "No agent update available.%s";
    public String updateServerError = "The update server answered with error %s.";
    public String updateServerError500 = "The update server reported an error: %s";
    public String extensionKeysFound = "Extension key found: %s. ";
    public String supportKeysFound = "Support key found: %s. ";
    public String importKeys = "The keys have been imported.";
    public String noKeysAvailable = "No new keys available.";
    public String keyUpdateSuccess = "The license keys have been updated.";

    public RestLocalizer(String locale) {
        try (InputStream in = RestLocalizer.class.getResourceAsStream("/locale/RestLocalizer_" + locale.toLowerCase(Locale.ROOT) + ".properties")) {
            if (in == null)
                return;
            translations.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (Field f : RestLocalizer.class.getFields()) {
                String text = translations.getProperty(f.getName());
                if (text != null)
                    f.set(this, text);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load the texts of locale " + locale, e);
        }
    }

    /**
     * Translates a default name such as "Default"
     */
    public String translateDefaults(String text) {
        return translations.getProperty("default." + text, text);
    }
}
