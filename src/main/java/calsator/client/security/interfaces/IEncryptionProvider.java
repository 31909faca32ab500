package calsator.client.security.interfaces;

/**
 * Both methods take the key as raw bytes on every call.
 */
public interface IEncryptionProvider {
	byte[] decrypt(final byte[] encrypted, final byte[] key);
	byte[] encrypt(final byte[] clear, final byte[] key);
}
