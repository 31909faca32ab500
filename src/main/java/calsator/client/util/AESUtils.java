/*
 * Encrypts and decrypts byte arrays with AES using a raw key, through a javax.crypto Cipher. Both
 * methods read one static transformation string, and setAlgorithm changes it for every later call
 * in the process. Either method returns null instead of throwing when the cipher work fails.
 */
package calsator.client.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("All")
public class AESUtils {
	/**
	 * mLog
	 */
	private static final Logger mLog = LoggerFactory.getLogger(AESUtils.class);

	/**
	 * AES
	 */
	private static final String AES = "AES";

	/**
	 * algorithm
	 */
	private static String mAlgorithm = "AES/ECB/PKCS5Padding";

	/**
	 * set algrithm
	 * @param algrithm
	 */
	public static void setAlgorithm(final String algrithm) {
		// No check is made here, so a transformation the provider rejects only shows up later as a
		// null result.
		mAlgorithm = algrithm;
	}

	/**
	 * 암호화
	 * @param keyBytes 암호화키
	 * @param encrypt 암호화할 정보
	 * @return
	 */
	public static byte[] encrypt(byte[] keyBytes, byte[] encrypt) {
		// The key is built outside the try block, so an empty or null key array throws out of
		// encrypt, while decrypt catches the same case and returns null.
		SecretKey key = new SecretKeySpec(keyBytes, AES);
		try {
			Cipher cipher = Cipher.getInstance(mAlgorithm);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// With the default PKCS5 padding the output is rounded up to whole 16-byte blocks, so
			// 20 bytes in gives 32 bytes out.
			return cipher.doFinal(encrypt);
		} catch (Exception ex) {
			ex.printStackTrace();
			mLog.error("ERROR: " + ex.getMessage());
		}
		return null;
	}

	/**
	 * 복호화
	 * @param keyBytes 암호화키
	 * @param decrypt 복호화할 정보
	 * @return
	 */
	public static byte[] decrypt(byte[] keyBytes, byte[] decrypt) {
		try {
			SecretKey key = new SecretKeySpec(keyBytes, AES);
			Cipher cipher = Cipher.getInstance(mAlgorithm);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// A wrong key or damaged input usually fails at the padding check, and that failure
			// ends in null.
			return cipher.doFinal(decrypt);
		} catch (Exception ex) {
			mLog.error("ERROR: " + ex.getMessage());
		}
		return null;
	}
}
