/*
 * getKey calls updateSession whenever the subclass's isExpired reports true, then returns whatever
 * the key field holds; that field is null until setKey is called. The session server URL is only
 * stored and returned here.
 */
package calsator.client.security.crypto;

import calsator.client.security.interfaces.IKeyProvider;

public abstract class NetworkKeyProvider implements IKeyProvider {

    /**
     * 유효한 키값을 얻어온다.
     * 
     * @return AES로 인코딩 가능한 Byte Key 값
     */
    @Override
    public byte[] getKey() {
        if (isExpired()) {
            updateSession();
        }
        return key;
    }

    @Override
    public void setKey(byte[] key) {
        this.key = key;
    }

    private byte[] key;
    private String sessionServerUrl;

    public abstract boolean isExpired();

    public abstract void updateSession();

    public void setSessionServerUrl(String url) {
        this.sessionServerUrl = url;
    }

    public String getSessionServerUrl() {
        return sessionServerUrl;
    }
}
