/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, carrying ciphertext as
 * Base64 text so it can be stored in properties files.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	
	/**
	 * These 16 ASCII bytes make an AES-128 key.
	 */
	private static final byte[] DEFAULT_KEY = "ApiAutomatorData".getBytes(StandardCharsets.US_ASCII);
	
	public static Key defaultKey() {
		return new SecretKeySpec(DEFAULT_KEY, "AES");
	}
	
	public static String encrypt(String text, Key key) {
		return Base64.getEncoder().encodeToString(apply(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8)));
	}
	
	public static String decrypt(String text, Key key) {
		return new String(apply(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}
	
	/**
	 * A checked cipher failure, such as bad padding when decrypting with another key, is rethrown
	 * as an unchecked IllegalStateException.
	 */
	private static byte[] apply(int mode, Key key, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, key);
			return cipher.doFinal(input);
		}
		catch(GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
