/*
 * XML-bound holder of an encoded login id, token and secret, which decode turns into plain strings
 * in place.
 */
package components.pelsavel.backend;

import components.base.cipher.Utils;
import components.base.utils.StringUtils;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LocalAgentAuth {
	public String loginid = "";
	public String logintoken = "";
	public String loginsecret = "";
	
	public LocalAgentAuth(){
		
	}
	
	public void decode(){
		// Order matters: the token is decrypted with a fixed key first, and the decrypted token is
		// then the key for the secret; the id is only Base64-decoded, using the platform charset.
		logintoken = decodePassword(logintoken, "<TOKEN_KEY>");
		loginsecret = decodePassword(loginsecret, logintoken);
		loginid = new String(DatatypeConverter.parseBase64Binary(loginid));
	}
	
	protected String decodePassword(String password, String secret) { 
		// Null or empty input is returned unchanged, and so is the input when decryption throws,
		// after the stack trace is printed.
		if(StringUtils.isNullOrEmpty(password) == false){
			byte[] pwdBytes = DatatypeConverter.parseBase64Binary(password);
			byte[] crypted = DatatypeConverter.parseBase64Binary(password);
			try {
				pwdBytes = Utils.passwordDecrypt(secret, 
						crypted);
				return new String(pwdBytes);
			} catch (Exception e) {
				e.printStackTrace();
				return password;
			}
		}
		return password;
	}
}
