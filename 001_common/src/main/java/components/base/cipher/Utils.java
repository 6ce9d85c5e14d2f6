package components.base.cipher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

	private static final SecureRandom random = new SecureRandom();
	private static final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Random printable (ASCII letters and digits) bytes.
	 */
	public static byte[] randomByteString(int len) {
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = (byte) chars.charAt(random.nextInt(chars.length()));
		return result;
	}

	private static SecretKeySpec buildKey(String key) throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, 0, 16, "AES");
	}

	public static byte[] passwordEncrypt(String key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, buildKey(key));
		return cipher.doFinal(data);
	}

	public static byte[] passwordDecrypt(String key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, buildKey(key));
		return cipher.doFinal(data);
	}

	/**
	 * HMAC of msg with key, as lower case hex (alg e.g. "HmacMD5").
	 */
	public static String hmacDigest(String msg, String key, String alg) {
		try {
			Mac mac = Mac.getInstance(alg);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(msg.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("HMAC " + alg + " failed: " + e.getMessage(), e);
		}
	}
}
