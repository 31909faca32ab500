package calsator.client.security.crypto;

import calsator.client.security.interfaces.IKeyProvider;

/**
 * Holds a key handed to it, such as the resource and bizapp keys the device login returns.
 */
public class ResourceKeyProvider implements IKeyProvider {

    private byte[] key;

    public ResourceKeyProvider() {
    }

    @Override
    public void setKey(byte[] keyBytes) {
        key = keyBytes;
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    @Override
    public boolean isLoaded() {
        return key != null;
    }
}
