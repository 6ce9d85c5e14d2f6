/*
 * Jetty LoginService that resolves a "client@login" user name against the logins of the current
 * agent's client or customer contact. getUser builds a read-only Subject that holds a KnownUser
 * principal, the password credential and the role principals. login then checks the supplied
 * credentials against it, unless the backend login has noLogin set, and records accepted
 * identities in _users by name. validate accepts an identity only while its name is in that map.
 * The name and the identity service may only be changed while the service is not running.
 */
package components.pelsavel.backend;

import components.base.branding.Branding;
import components.base.cipher.Utils;
import components.base.error.ErrorHandler;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.manager.ConfigManager;
import components.pelsavel.manager.AgentManager;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.security.Credential;

public class AgentLoginService extends AbstractLifeCycle implements LoginService {
	/**
	 * When non-empty, stored passwords are digested with HMAC-MD5 under this key before they
	 * become the credential; when empty, the stored password is used as is.
	 */
	private String authDigest = "";
	
	/** IdentityService */
	protected IdentityService _identityService = new DefaultIdentityService();
	protected String _name;

	/**
	 * Identities accepted by login, keyed by principal name; a later login with the same name
	 * replaces the entry.
	 */
	protected final ConcurrentMap<String, UserIdentity> _users = new ConcurrentHashMap<String, UserIdentity>();

	public AgentLoginService() {
		setName(Branding.agentShortName);
	}

	public AgentLoginService(String name) {
		setName(name);
	}

	public AgentLoginService(String name, String hmac) {
		setName(name);
		this.authDigest = hmac;
	}
	
	
	public String getAuthDigest() {
		return authDigest;
	}

	/**
	 * @see org.eclipse.jetty.security.LoginService#getName()
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @see org.eclipse.jetty.security.LoginService#getIdentityService()
	 */
	public IdentityService getIdentityService() {
		return _identityService;
	}

	/**
	 * @see org.eclipse.jetty.security.LoginService#setIdentityService(org.eclipse.jetty.security.IdentityService)
	 */
	public void setIdentityService(IdentityService identityService) {
		// Configuration must happen before start; calling this on a running service throws.
		if (isRunning())
			throw new IllegalStateException("Running");
		_identityService = identityService;
	}

	/** Set the name of the LoginService */
	public void setName(String name) {
		if (isRunning())
			throw new IllegalStateException("Running");
		_name = name;
	}

	@Override
	protected void doStart() throws Exception {
		super.doStart();
	}

	@Override
	protected void doStop() throws Exception {
		super.doStop();
	}

	/**
	 * Does nothing, so entries already in _users remain.
	 */
	public void logout(UserIdentity user) {
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[" + _name + "]";
	}

	/**
	 * Looks up the login for a "client@login" user name and builds its identity with roles.
	 * @param userName
	 * @param request
	 * @return {@link UserIdentity}, or null if no login matches
	 * @throws InterruptedException 
	 */
	public synchronized UserIdentity getUser(String userName, ServletRequest request) throws InterruptedException{
		// String.split drops trailing empty parts, so "bob" and "bob@" both give one element and
		// return null. "@bob" gives client "" and login "bob", and "a@b@c" uses only "a" and "b".
		String[] split = userName.split("@");
		if (split.length < 2) {
			return null;
		}
		String client = split[0];
		String login = split[1];
		UserLogin userLogin = null;
		UserIdentity ui = null;
		
		// An empty client part searches the customer logins, except that the name admin is taken
		// from the client logins; if nothing is found, the client's getByLoginEx is tried.
		if(StringUtils.isNullOrEmpty(client)){
			// empty client => customer user
			Customer c = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getCustomer();
			if(login.equals("admin")){
				userLogin = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient().logins.getByLogin(login);
			}else{
				userLogin = c.logins.getByLogin(login);
			}
			if(userLogin == null){
				userLogin = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient().logins.getByLoginEx(login);
			}
		}else{
			Client c = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient();
			// A non-empty client part matches only when the client has a contact number equal to
			// it, ignoring case; otherwise userLogin stays null and null is returned.
			if(StringUtils.isNullOrEmpty(c.contactNo) == false){
				if(client.equalsIgnoreCase(c.contactNo)){
					userLogin = c.logins.getByLoginEx(login);
				}
			}
		}
		
		if(userLogin != null){
			String md5HMAC = userLogin.userPassword;
			if(!StringUtils.isNullOrEmpty(authDigest)){
				md5HMAC = Utils.hmacDigest(userLogin.userPassword, authDigest, "HmacMD5");
			}
			// Jetty's Credential.getCredential picks the check from a prefix such as MD5: or
			// CRYPT:, and otherwise compares the string as plain text.
			Credential credential = Credential.getCredential(md5HMAC);
			Principal userPrincipal = new KnownUser(userLogin, credential);
			Subject subject = new Subject();
			subject.getPrincipals().add(userPrincipal);
			subject.getPrivateCredentials().add(md5HMAC);
			// Roles always contain user, plus one role for each enabled permission flag, plus
			// readOnly when writeAccess is false; for example, manageDevices alone with
			// writeAccess false gives user, manageDevices and readOnly.
			List<String> roles = new ArrayList<>();
			roles.add("user");
			if(userLogin.manageConfig) roles.add("manageConfig");
			if(userLogin.manageDevices) roles.add("manageDevices");
			if(userLogin.manageUsers) roles.add("manageUsers");
			if(userLogin.manageNotifications) roles.add("manageNotifications");
			if(userLogin.viewStatistics) roles.add("viewStatistics");
			if(userLogin.useServiceModule) roles.add("useServiceModule");
			if(!userLogin.writeAccess) roles.add("readOnly");
				
			// Roles go both into the subject as principals and into the identity as the role
			// array.
			for (String role : roles) {
				subject.getPrincipals().add(new RolePrincipal(role));
			}
			
			// The subject is sealed only after all principals and credentials have been added.
			subject.setReadOnly();
			ui = _identityService.newUserIdentity(subject,userPrincipal,roles.toArray(new String[roles.size()]));
		}
		
		return ui;
	}
	
	/**
	 * @see org.eclipse.jetty.security.LoginService#login(java.lang.String, java.lang.Object,
	 *      javax.servlet.ServletRequest)
	 */
	public UserIdentity login(String username, Object credentials, ServletRequest request) {
		if (username == null) {
			return null;
		}
		
		UserIdentity user = null;
		try {
			user = getUser(username, request);
		} catch (InterruptedException e) {
			ErrorHandler.handleException(e);
		}
		
		if (user != null) {
			// The cast holds for identities from getUser, whose principal is a KnownUser.
			UserPrincipal principal = (UserPrincipal)user.getUserPrincipal();
			
			// With noLogin set on the backend login, any name that resolves is accepted without
			// checking credentials.
			if(AgentBackendService.getInstance().backendLogin.isNoLogin()){
				_users.put(user.getUserPrincipal().getName(), user);
				return user;
			}
			
			// A wrong password returns Jetty's unauthenticated identity rather than null and is
			// not recorded; null is returned only when the name resolves to no login.
			if (!principal.authenticate(credentials)) {
				return UserIdentity.UNAUTHENTICATED_IDENTITY;
			}
			_users.put(user.getUserPrincipal().getName(), user);
			return user;
		}
		return null;
	}

	/**
	 * @see org.eclipse.jetty.security.LoginService#validate(org.eclipse.jetty.server.UserIdentity)
	 */
	public boolean validate(UserIdentity user) {
		if (!_users.containsKey(user.getUserPrincipal().getName())) {
			return false;
		}
		// KnownUser always reports true here, so for it presence in _users decides the result.
		return ((UserPrincipal)user.getUserPrincipal()).isAuthenticated();
	}

	/**
	 * Principal that can check offered credentials and report whether it counts as authenticated.
	 */
	public static interface UserPrincipal extends Principal, Serializable {
		boolean authenticate(Object credentials);
		boolean isAuthenticated();
	}
		
	/**
	 * Principal that is never authenticated.
	 */
	public static class Anonymous implements UserPrincipal, Serializable {
		private static final long serialVersionUID = 1097640442553284845L;
		
		public boolean isAuthenticated() {
			return false;
		}

		public String getName() {
			return "Anonymous";
		}

		public boolean authenticate(Object credentials) {
			return false;
		}
	}
	
	/**
	 * Jetty principal wrapping a single user login and its credential.
	 */
	public static class KnownUser implements UserPrincipal, Serializable {
		private static final long serialVersionUID = -6226920753748399662L;
		private final Credential _credential;
		/** Private user login */
		private final UserLogin _userLogin;

		public KnownUser(UserLogin userLogin, Credential credential) {
			this._credential = credential;
			_userLogin = userLogin;
		}

		/**
		 * Fails when no credential was given at construction; otherwise Credential.check compares
		 * the offered credentials.
		 */
		public boolean authenticate(Object credentials) {
			return (_credential != null && _credential.check(credentials));
		}

		public String getName() {
			return _userLogin.userLogin;
		}

		public boolean isAuthenticated() {
			return true;
		}

		public String toString() {
			return _userLogin.userLogin;
		}
		
		public UserLogin getUser(){
			return _userLogin;
		}

		
	}

	/**
	 * Principal carrying only a role name, added to the subject next to the user principal.
	 */
	public static class RolePrincipal implements Principal, Serializable {
		private static final long serialVersionUID = 2998397924051854402L;
		private final String _roleName;

		public RolePrincipal(String name) {
			_roleName = name;
		}

		public String getName() {
			return _roleName;
		}
	}

}
