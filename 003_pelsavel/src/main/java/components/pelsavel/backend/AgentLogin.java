/*
 * Builds the UserLogin for the current HTTP session. It takes the login that AgentLoginService
 * attached to the Jetty session identity, looks the matching login up again in the agent's client
 * or customer contact, and then overlays runtime flags from the system config and the license
 * handler. The noLogin switch is read by AgentLoginService.login through the backend login, and
 * allowBranding feeds the isFlat flag. A random digest made per instance is exposed through
 * getHMACDigest.
 */
package components.pelsavel.backend;

import components.base.cipher.Utils;
import components.base.utils.RuntimeUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.core.manager.ConfigManager;
import components.pelsavel.manager.AgentManager;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Authentication;

public class AgentLogin implements IBackendLogin {
	protected boolean noLogin = false;
	protected boolean allowBranding = false;
	/**
	 * Sixteen random bytes drawn once per instance; getHMACDigest hands them out as an ASCII
	 * string.
	 */
	private byte[] hmacDigest = Utils.randomByteString(16);

	public UserLogin getLogin(HttpServletRequest req) throws InterruptedException {
		UserLogin login = null;
		// Jetty keeps the session's authentication under this attribute name; it stays null until
		// a login has been stored in the session, and then null is returned.
		Authentication authentication = (Authentication)req.getSession().getAttribute("org.eclipse.jetty.security.UserIdentity");
		if(authentication!=null) {
			// The casts assume the identity came from AgentLoginService, whose KnownUser principal
			// carries the UserLogin built in getUser.
			login = ((AgentLoginService.KnownUser)((Authentication.User)authentication).getUserIdentity().getUserPrincipal()).getUser();
		}
		if(login!=null) {
			// The stored login only serves as a key: it is looked up again so the result reflects
			// the current contact data, and the contact id decides which login list is searched.
			if(login.contactId.equals("11111111111111111111111111111111")) {
				login = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient().logins.getById(login.userId);
			}else if(login.contactId.equals("33333333333333333333333333333333")) {
				// For this fixed contact id the client's admin login is cloned and given every
				// management and view right, with automatic modes off and no agent restriction.
				login = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient().logins.getByLogin("admin");
				login = login.clone();
				
				login.hideElements = false;
				login.manageAgents = true;
				login.manageConfig = true;
				login.manageDevices = true;
				login.manageNotifications = true;
				login.manageUsers = true;
				login.manageSupplies = true;
				login.autoManager = false;
				login.autoMonitor = false;
				login.monitorDevices = true;
				login.useServiceModule = true;
				login.viewStatistics = true;

				login.assignedAgents = "";

			}else {
				login = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getCustomer().logins.getById(login.userId);
			}
			
			// These flags are set after the lookup in every branch.
			login.agentMode = false;
			login.serverMode = false;
			
			login.deviceWebProtocol = AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getDeviceWebProtocol();
			login.deviceWebAddress = AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getDeviceWebAddress();
			
			// Branding permission alone is enough to turn isFlat on, whatever the license says.
			login.isFlat = AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).isFlatEnabled() || isAllowBranding();
			login.canChangeNetwork = RuntimeUtils.getInstance().isRaspberry();
			
			// The invalid flags come from the agent licenses, while the out flags are the negation
			// of hasLicense and hasSupport.
			login.isLicenseInvalid = AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getAgentLicenses().isInvalid();
			login.isSupportInvalid = AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getAgentLicenses().isSupportInvalid();
			login.isLicenseOut = !AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).hasLicense();
			login.isSupportOut = !AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).hasSupport();
			// Expiry dates are filled only when set, as day.month.year with a two-digit day and
			// month; a null date leaves the field untouched.
			if(AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getSupportUntil()!=null)
				login.supportUntil = new SimpleDateFormat("dd.MM.yyyy").format(AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getSupportUntil());
			if(AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getLicenseUntil()!=null)
				login.licenseUntil = new SimpleDateFormat("dd.MM.yyyy").format(AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getLicenseUntil());
			
		}
		return login;
	}

	public boolean isNoLogin() {
		return noLogin;
	}
	
	public void setNoLogin(boolean noLogin) {
		this.noLogin = noLogin;
	}
	
	public void setAllowBranding(boolean allowBranding) {
		this.allowBranding = allowBranding;
	}

	public boolean isAllowBranding() {
		return allowBranding;
	}

	/**
	 * Java requires every runtime to support ASCII, so the catch and the null return are not
	 * reached in practice.
	 */
	@Override
	public String getHMACDigest() {
		try {
			return new String(hmacDigest, "ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
