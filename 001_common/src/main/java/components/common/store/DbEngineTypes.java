package components.common.store;

/**
 * Supported database engines. The constant name is the suffix of the DataStore class
 * (DataStore.getNewInstance), the value is the index used in DataStoreConfig.dbEngineType.
 */
public enum DbEngineTypes {
	HSQLEmbedded(0, "HSQL Embedded", "org.hsqldb.jdbc.JDBCDriver", true, false),
	H2Embedded(1, "H2 Embedded", "org.h2.Driver", true, false),
	/** no DataStore implementation ships for Derby, so it is disabled */
	DerbyEmbedded(2, "Derby Embedded", "org.apache.derby.jdbc.EmbeddedDriver", true, true);

	private final int value;
	private final String displayName;
	private final String driverName;
	private final boolean embedded;
	private final boolean disabled;

	DbEngineTypes(int value, String displayName, String driverName, boolean embedded, boolean disabled) {
		this.value = value;
		this.displayName = displayName;
		this.driverName = driverName;
		this.embedded = embedded;
		this.disabled = disabled;
	}

	public int getValue() {
		return value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDriverName() {
		return driverName;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public boolean isDisabled() {
		return disabled;
	}

	/** embedded engines are opened as files, they have no network connection to secure */
	public boolean isSecureConnection() {
		return !embedded;
	}

	public boolean isTrustServerCertificate() {
		return !embedded;
	}

	public static DbEngineTypes get(int value) {
		for (DbEngineTypes t : values()) {
			if (t.value == value)
				return t;
		}
		return null;
	}
}
