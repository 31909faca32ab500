package calsator.client.security.crypto;

/**
 * Secure Layer 암호화
 *
 */
public class SecureLayerEncryptionProvider extends AesEncryptionProvider {

}
