package components.common.scheduler;

public enum IntervalUnitEnum {
	Minute(0), Hour(1), Day(2), Week(3), Month(4);

	private final int value;

	IntervalUnitEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static IntervalUnitEnum get(int value) {
		for (IntervalUnitEnum e : values()) {
			if (e.value == value)
				return e;
		}
		return Day;
	}
}
