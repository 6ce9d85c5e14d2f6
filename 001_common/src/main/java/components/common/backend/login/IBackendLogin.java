package components.common.backend.login;

/**
 * Login handling of the backend
 */
public interface IBackendLogin {
	boolean isNoLogin();

	/**
	 * @return the digest key the client hashes its password with (HmacMD5)
	 */
	String getHMACDigest();
}
