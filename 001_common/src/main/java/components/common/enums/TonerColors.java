package components.common.enums;

/**
 * Colors of toners/marker supplies. 1 is mono, 2..98 are colors.
 */
public enum TonerColors {
	unset(0, "unset"), black(1, "Black"), cyan(2, "Cyan"), magenta(3, "Magenta"), yellow(4, "Yellow"),
	lightCyan(5, "Light Cyan"), lightMagenta(6, "Light Magenta"), gray(7, "Gray"), lightGray(8, "Light Gray"),
	red(9, "Red"), green(10, "Green"), blue(11, "Blue"), other(99, "Other");

	private final int value;
	private final String displayValue;

	TonerColors(int value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public int getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public static TonerColors get(int value) {
		for (TonerColors e : values()) {
			if (e.value == value)
				return e;
		}
		return unset;
	}

	/** Color from an English color text as devices report it ("black", "Light Cyan", "photo black"...). */
	public static TonerColors getFromText(String text) {
		if (text == null)
			return unset;
		String t = text.toLowerCase().replaceAll("[^a-z]", "");
		if (t.isEmpty())
			return unset;
		for (TonerColors e : values()) {
			if (e != unset && t.equals(e.name().toLowerCase()))
				return e;
		}
		if (t.contains("lightcyan") || t.contains("photocyan"))
			return lightCyan;
		if (t.contains("lightmagenta") || t.contains("photomagenta"))
			return lightMagenta;
		if (t.contains("lightgray") || t.contains("lightgrey"))
			return lightGray;
		if (t.contains("black") || t.contains("mono"))
			return black;
		if (t.contains("cyan"))
			return cyan;
		if (t.contains("magenta"))
			return magenta;
		if (t.contains("yellow"))
			return yellow;
		if (t.contains("gray") || t.contains("grey"))
			return gray;
		if (t.contains("red"))
			return red;
		if (t.contains("green"))
			return green;
		if (t.contains("blue"))
			return blue;
		return other;
	}

	/** Translates German color names (as in imported files) to the English names getFromText knows. */
	public static String translateColorString(String text) {
		if (text == null)
			return null;
		String[][] names = { { "hellcyan", "light cyan" }, { "hellmagenta", "light magenta" }, { "hellgrau", "light gray" },
				{ "schwarz", "black" }, { "gelb", "yellow" }, { "grau", "gray" }, { "rot", "red" }, { "gr\u00fcn", "green" },
				{ "gruen", "green" }, { "blau", "blue" }, { "hell", "light " } };
		String result = text.toLowerCase();
		for (String[] n : names)
			result = result.replace(n[0], n[1]);
		return result;
	}
}
