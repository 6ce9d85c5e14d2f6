package components.common.tplRenderer;

/**
 * File format of rendered lists (attachments, exports)
 */
public enum RenderType {
	csv(0),
	excel(1);

	private final int value;

	RenderType(int value) {
		this.value = value;
	}

	public static RenderType get(int value) {
		for (RenderType t : values()) {
			if (t.value == value) return t;
		}
		return csv;
	}
}
