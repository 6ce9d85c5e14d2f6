package components.common.backup;

public enum BackupIntervalEnum {
	Off(0), Daily(1), Weekly(2), Monthly(3);

	private final int value;

	BackupIntervalEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static BackupIntervalEnum get(int value) {
		for (BackupIntervalEnum e : values()) {
			if (e.value == value)
				return e;
		}
		return Off;
	}
}
