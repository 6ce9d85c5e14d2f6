package components.core.netscan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Counts of a network scan; resultCode 0 is success, -500 a scan already running
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanResult {

	public int printDevices;
	public int otherDevices;
	public int newPrintDevices;
	public int missingPrintDevices;
	public int resultCode;
	public String message;

	public ScanResult() {
	}

	public ScanResult(int printDevices, int otherDevices, int resultCode) {
		this.printDevices = printDevices;
		this.otherDevices = otherDevices;
		this.newPrintDevices = printDevices;
		this.resultCode = resultCode;
	}

	public ScanResult(int printDevices, int otherDevices, int resultCode, String message) {
		this(printDevices, otherDevices, resultCode);
		this.message = message;
	}
}
