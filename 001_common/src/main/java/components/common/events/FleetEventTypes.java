package components.common.events;

public enum FleetEventTypes {
	unknown(0, "Unknown"), deviceAdded(1, "Device added"), deviceRemoved(2, "Device removed"),
	statusChanged(3, "Status changed"), alert(4, "Alert"), tonerChanged(5, "Toner changed"),
	tonerLow(6, "Toner low"), tonerOrdered(7, "Toner ordered"), counterReset(8, "Counter reset"),
	trayLevel(9, "Tray level"), ticket(10, "Ticket");

	private final int value;
	private final String displayValue;

	FleetEventTypes(int value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public static FleetEventTypes get(int value) {
		for (FleetEventTypes e : values()) {
			if (e.value == value)
				return e;
		}
		return unknown;
	}
}
