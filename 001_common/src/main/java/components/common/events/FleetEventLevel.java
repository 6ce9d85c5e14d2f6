package components.common.events;

public enum FleetEventLevel {
	info(0, "Info"), warning(1, "Warning"), error(2, "Error"), critical(3, "Critical");

	private final int value;
	private final String displayValue;

	FleetEventLevel(int value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public static FleetEventLevel get(int value) {
		for (FleetEventLevel e : values()) {
			if (e.value == value)
				return e;
		}
		return info;
	}
}
