package components.common.backend.login;

import java.io.Serializable;

/**
 * Login of a user of the backend with its rights
 */
public class UserLogin implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public String contactId;
	public String userId;
	public String userLogin;
	public String userPassword;
	public String assignedAgents = "";

	public boolean hideElements = false;
	public boolean manageAgents = false;
	public boolean manageConfig = false;
	public boolean manageDevices = false;
	public boolean manageNotifications = false;
	public boolean manageUsers = false;
	public boolean manageSupplies = false;
	public boolean autoManager = false;
	public boolean autoMonitor = false;
	public boolean monitorDevices = false;
	public boolean useServiceModule = false;
	public boolean viewStatistics = false;
	public boolean writeAccess = false;

	// session state, filled per request
	public boolean agentMode = false;
	public boolean serverMode = false;
	public boolean isFlat = false;
	public boolean canChangeNetwork = false;
	public boolean isLicenseInvalid = false;
	public boolean isSupportInvalid = false;
	public boolean isLicenseOut = false;
	public boolean isSupportOut = false;
	public String deviceWebProtocol;
	public String deviceWebAddress;
	public String supportUntil;
	public String licenseUntil;

	@Override
	public UserLogin clone() {
		try {
			return (UserLogin) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
