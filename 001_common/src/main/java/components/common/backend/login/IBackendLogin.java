package components.common.backend.login;

import javax.servlet.http.HttpServletRequest;

/**
 * Login handling of the backend
 */
public interface IBackendLogin {
	/**
	 * @return the login of the user of this request, or null
	 */
	UserLogin getLogin(HttpServletRequest req) throws InterruptedException;

	boolean isNoLogin();

	/**
	 * @return the digest key the client hashes its password with (HmacMD5)
	 */
	String getHMACDigest();
}
