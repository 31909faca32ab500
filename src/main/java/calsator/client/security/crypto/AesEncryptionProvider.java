package calsator.client.security.crypto;

import calsator.client.core.interfaces.IPropertiesAware;
import calsator.client.security.interfaces.IEncryptionProvider;
import calsator.client.util.AESUtils;

import java.util.Map;

/**
 * AES encryption
 *
 */
public class AesEncryptionProvider implements IEncryptionProvider, IPropertiesAware {

    private String algorithm = "AES/ECB/PKCS5Padding";

    public void setAlgorithm(String cipher, String mode, String padding) {

        this.algorithm = cipher + "/" + mode + "/" + padding;
    }

    /**
     * AES로 Encrypt 한다
     * 
     * @param key aes key
     * @param data Data to encrypt
     * @return encrypted data
     */
    @Override
    public byte[] encrypt(byte[] key, byte[] data) {
        AESUtils.setAlgorithm(algorithm);
        return AESUtils.encrypt(key, data);
    }

    /**
     * AES로 Decrypt 한다
     * 
     * @param key aes key
     * @param data Data to decrypt
     * @return decrypted data
     */
    @Override
    public byte[] decrypt(byte[] key, byte[] data) {
        AESUtils.setAlgorithm(algorithm);
        return AESUtils.decrypt(key, data);
    }

    @Override
    public void setProperties(Map<String, Object> properties) {

    }
}
