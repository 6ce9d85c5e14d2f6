package components.core.netscan;

/**
 * What a network scan covers: the configured ranges, or the ranges of one device group
 */
public enum ScanModes {
	all(0),
	group(1);

	private final int value;

	ScanModes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
