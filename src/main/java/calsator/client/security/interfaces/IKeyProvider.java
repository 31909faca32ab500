/*
 * Contract for storing key bytes, reading them back, and reporting whether loaded.
 */
package calsator.client.security.interfaces;

public interface IKeyProvider {
	public void setKey(final byte[] keyBytes);
	public byte[] getKey();
	public boolean isLoaded();
}
