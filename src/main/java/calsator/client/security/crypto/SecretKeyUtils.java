/*
 * Creates symmetric keys: random 128-bit keys from a KeyGenerator, in raw form or Base64-encoded,
 * and Key objects built from bytes the caller supplies. The Base64 variants call
 * generateAES128Key, which calls generateKey(String).
 */
package calsator.client.security.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeyUtils {

    public static final String ENCRYPTION_TYPE_AES = "AES";
    public static final String ENCRYPTION_TYPE_SEED = "SEED";

    /**
     * AES128 비밀키 생성 (String, BASE64)
     *
     * @return BASE64 문자열 비밀키
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException 
     */
    public static String generateAES128KeyBase64String() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Base64 output is plain ASCII, so decoding it as UTF-8 yields exactly the encoded
        // characters.
        return new String(generateAES128KeyBase64(), "UTF-8");
    }

    /**
     * AES128 비밀키 생성 (BASE64)
     *
     * @return BASE64 인코딩된 비밀키
     * @throws NoSuchAlgorithmException
     */
    public static byte[] generateAES128KeyBase64() throws NoSuchAlgorithmException {
        // NO_WRAP leaves out line breaks and NO_PADDING drops trailing '=', so 16 key bytes become
        // 22 characters instead of 24.
        return Base64.encode(generateAES128Key(), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * AES128 비밀키 생성
     *
     * @return 비밀키
     * @throws NoSuchAlgorithmException
     */
    public static byte[] generateAES128Key() throws NoSuchAlgorithmException {
        return generateKey(ENCRYPTION_TYPE_AES).getEncoded();
    }

    /**
     * KeyGeneratorSpi
     * AES, DES, DESede, HmacMD5, Hmac
     * HmacSHA1, HmacSHA256, HmacSHA384, HmacSHA512, Blowfish
     *
     * @param algorithm 알고리즘 이름
     * @return 생성된 128비트 키
     * @throws NoSuchAlgorithmException
     */
    public static Key generateKey(String algorithm) throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();
        // Drawing one value makes the SecureRandom seed itself now; the drawn value is discarded.
        secureRandom.nextInt();
        KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
        // The size is fixed at 128 bits for every algorithm, so a generator that rejects 128, such
        // as DES, throws InvalidParameterException.
        keyGenerator.init(128, secureRandom);
        return keyGenerator.generateKey();
    }

    public static Key generateKey(String algorithm, byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {

        Key convertedKey;
        // DES and DESede go through SecretKeyFactory, whose key specs throw InvalidKeyException on
        // too few bytes (8 for DES, 24 for DESede); "TripleDES" shares that branch but passes its
        // own name to the factory; any other name wraps the bytes unchanged in a SecretKeySpec,
        // which rejects only a null or empty array.
        switch (algorithm) {
            case "DES":
                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                convertedKey = SecretKeyFactory.getInstance(algorithm).generateSecret(desKeySpec);
                break;
            case "TripleDES":
            case "DESede":
                DESedeKeySpec desedeKeySpec = new DESedeKeySpec(keyBytes);
                convertedKey = SecretKeyFactory.getInstance(algorithm).generateSecret(desedeKeySpec);
                break;
            default:
                convertedKey = new SecretKeySpec(keyBytes, algorithm);
        }

        return convertedKey;
    }
}
