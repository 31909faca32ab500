/*
 * Contract for encrypting and decrypting byte arrays with a caller-supplied key.
 */
package calsator.client.security.interfaces;

public interface IEncryptionProvider {
	byte[] decrypt(final byte[] key, final byte[] encrypted);
	byte[] encrypt(final byte[] key, final byte[] clear);
}
