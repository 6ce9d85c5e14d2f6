package components.core.netscan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.core.configuration.NetworkConfig;
import components.core.device.IpRange;
import components.core.device.list.IpRangeList;

/**
 * Options of one network scan; built from the network config or sent as JSON by the GUI
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanSettings {

	public IpRangeList ipRanges = new IpRangeList();
	public boolean auto = false;
	public boolean firstTime = false;
	public boolean addManaged = false;
	public boolean scanLocalAgent = false;
	public boolean includeGroupRanges = false;
	public int scanGroupHandling = 0;
	public int scanMode = ScanModes.all.getValue();
	public String deviceGroupId;

	public ScanSettings() {
	}

	public ScanSettings(NetworkConfig networkConfig) {
		for (IpRange range : networkConfig.getIpRanges())
			ipRanges.add(range);
		scanLocalAgent = networkConfig.isAutoScanLocalAgent();
		includeGroupRanges = networkConfig.isIncludeGroupRanges();
		scanGroupHandling = networkConfig.getScanGroupHandling();
	}
}
