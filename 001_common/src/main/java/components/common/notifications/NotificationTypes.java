package components.common.notifications;

/**
 * Kinds of notification mails, stored with each sent notification
 */
public enum NotificationTypes {
	ticket(1),
	trayLevelNotification(2);

	private final int value;

	NotificationTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
