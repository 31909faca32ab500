/*
 * Supplies a 128-bit AES session key agreed with a server: it fetches the server's RSA public key,
 * generates a random AES key, sends that key encrypted with RSA together with the launcher app id
 * encrypted under it, and keeps the key once the server answers result "OK". The hex key and the
 * time of the last successful exchange live in private SharedPreferences whose file name and
 * timestamp entry both derive from the runtime class name, so each subclass keeps separate state.
 * getKey rereads the stored key on every call and runs the exchange when none is stored or seven
 * minutes have passed. Both requests go through the Activity given to setActivity.
 */
package calsator.client.security.crypto;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.client.core.CalsaTor;
import calsator.client.core.NetworkDelegate;
import calsator.client.core.interfaces.IActivityAware;
import calsator.client.core.interfaces.IPropertiesAware;
import calsator.client.core.net.Network;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.security.interfaces.IKeyProvider;
import calsator.client.util.HexUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 서버의 RSA 공개키로 AES 세션 키를 교환하여 제공한다.
 * 
 */
public class SecureLayerKeyProvider implements IKeyProvider, IPropertiesAware, IActivityAware {

    private static final Logger mLog = LoggerFactory.getLogger(SecureLayerKeyProvider.class);

    private static final String KEY_EXPIRED_TIME = "keyExpiredTime";
    private final SharedPreferences mPrefs;

    /**
     * 1000 ms * 60 * 7 = 420,000 ms, seven minutes.
     */
    private static final long SESSION_EXPIRED_CYCLE = 1000L * 60 * 7;
    private Long mSessionUpdatedTime;

    private Activity mActivity;

    private PublicKey mPublicKey;

    /**
     * Result of the last exchange triggered by getKey; false until one succeeds.
     */
    private boolean mUpdatedSession;

    public SecureLayerKeyProvider() {

        // getClass() returns the runtime subclass, so HubSecureLayerKeyProvider gets a preferences
        // file separate from this class.
        mPrefs = CalsaTor.get().context().getSharedPreferences(getExpiredTimeKeyName(), Context.MODE_PRIVATE);
    }

    private String getExpiredTimeKeyName() {

        // For example "keyExpiredTime" + "SecureLayerKeyProvider" gives
        // "keyExpiredTimeSecureLayerKeyProvider", used as both file name and timestamp entry.
        return KEY_EXPIRED_TIME + getClass().getSimpleName();
    }

    private byte[] mKey;

    /**
     * 유효한 키값을 얻어온다.
     * 만약 만료되었다면 갱신하고 가져온다.
     *
     * @return AES로 인코딩 가능한 Byte Key 값
     */
    @Override
    public byte[] getKey() {
        mKey = HexUtils.convertToBytes(mPrefs.getString("keykeykey", ""));
        // If the exchange fails, mKey keeps the value read above, which may be expired, and
        // isLoaded reports false.
        if (mKey == null || isExpired()) {
            mUpdatedSession = updateSession();
        }

        if (mKey != null && mLog.isDebugEnabled()) {
            mLog.debug("getKey key loaded");
        }

        return mKey;
    }

    @Override
    public void setKey(byte[] key) {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("keykeykey", HexUtils.convertToString(key));
        // apply writes to disk in the background, while mKey is set directly so this instance sees
        // the new key at once.
        prefsEditor.apply();

        mKey = key;

        if (mLog.isDebugEnabled()) {
            mLog.debug("setKey key stored");
        }
    }

    @Override
    public boolean isLoaded() {

        return mUpdatedSession;
    }

    /**
     * 세션(key)의 유효성을 검사한다.
     *
     * @return 만료되었는가
     */
    private boolean isExpired() {
        // A missing timestamp reads as 0, so a class that never finished an exchange is always
        // expired; a key stored at 1,000,000 ms expires once the clock passes 1,420,000 ms.
        mSessionUpdatedTime = mPrefs.getLong(getExpiredTimeKeyName(), 0);

        if (System.currentTimeMillis() > mSessionUpdatedTime + SESSION_EXPIRED_CYCLE) {
            if (mLog.isDebugEnabled()) {
                mLog.debug("[UpdateSession] return : true");
            }
            return true;
        }
        return false;
    }

    /**
     * Fetches the hex-encoded X.509 public key from payload entry "key"; any failure is only
     * logged, leaving mPublicKey as it was, null on the first attempt.
     */
    public void retrievePublicKey() {
        try {
            // Step 1: RSA Public Key Request
            Network.Builder networkBuilder = instanceNetworkParams(null);

            // Posts without a body to the target chosen by instanceNetworkParams, which subclasses
            // override.
            CalsaTorMessage<Map> response = NetworkDelegate.get().net(mActivity).post(networkBuilder.build(), new TypeReference<CalsaTorMessage<Map>>() {
            });

            // result check
            if (response == null) {
                mLog.error("ERROR: response == null");
                return;
            }

            Map map = response.getPayload();
            String publicKey = (String) map.get("key");
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(HexUtils.convertToBytes(publicKey));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            mPublicKey = keyFactory.generatePublic(x509EncodedKeySpec);
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }
    }

    /**
     * 세션(key)을 갱신한다.
     *
     * @return 오류 없이 처리되었는가
     */
    public boolean updateSession() {
        try {
            // The public key is fetched once per instance and reused for later exchanges.
            if (mPublicKey == null) {
                retrievePublicKey();
            }

            // Step 2: Session(AES) Key Update Request
            String appId = CalsaTor.get().preConfig().json().getLauncherAppId();

            // Step 2-1. Generate AES Key & Encrypt the App ID with it (AESUtils takes the key first)
            byte[] generatedSecretKey = SecretKeyUtils.generateAES128Key();
            // encrypt takes the key first; the app id bytes are the plaintext.
            byte[] encryptedSecretKey = new AesEncryptionProvider().encrypt(generatedSecretKey, appId.getBytes());

            if (encryptedSecretKey == null) {
                mLog.error("ERROR: encryptedSecretKey == null");
                return false;
            }

            if (mLog.isDebugEnabled()) {
                mLog.debug("generatedSecretKey created");
            }

            // Step 2-2. Encrypt AES Key with RSA Public Key
            byte[] encryptedSecretKeyByRsa;
            // RSA encrypts the raw 16 AES key bytes, the same bytes that setKey stores on success.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);

            encryptedSecretKeyByRsa = cipher.doFinal(generatedSecretKey);

            if (mLog.isDebugEnabled()) {
                mLog.debug("Data : " + HexUtils.convertToString(encryptedSecretKeyByRsa));
            }

            Map<String, String> payloadMap = new HashMap<>();
            // "key" carries the RSA-wrapped AES key and "param" the app id encrypted with it, both
            // as hex.
            payloadMap.put("key", HexUtils.convertToString(encryptedSecretKeyByRsa));
            payloadMap.put("param", HexUtils.convertToString(encryptedSecretKey));

            CalsaTorMessage message = new CalsaTorMessage(null, payloadMap);
            // Step 2-3. Send & Response Parse
            Network.Builder networkBuilder = instanceNetworkParams(null);
            networkBuilder.body(message);

            CalsaTorMessage<Map> response = NetworkDelegate.get().net(mActivity).post(networkBuilder.build(), new TypeReference<CalsaTorMessage<Map>>() {
            });

            // result check
            if (response == null) {
                mLog.error("ERROR response == null");
                return false;
            }

            if (response.getError() != null) {
                mLog.error("ERROR: " + response.getError().get("message") + "(" + response.getError().get("code") + ")");
                return false;
            }

            // Only the exact string "OK" under "result" commits the key; any other value or a
            // missing payload falls through to false without logging.
            if (response.getPayload() != null && response.getPayload().containsKey("result")) {
                Object result = response.getPayload().get("result");
                if ("OK".equals(result)) {
                    SharedPreferences.Editor prefsEditor = mPrefs.edit();
                    // The timestamp is stored before setKey, in the same preferences file, and
                    // restarts the seven-minute window.
                    prefsEditor.putLong(getExpiredTimeKeyName(), System.currentTimeMillis());
                    prefsEditor.apply();
                    setKey(generatedSecretKey);
                    if (mLog.isDebugEnabled()) {
                        mLog.debug("[UpdateSession] updated!");
                    }
                    return true;
                }
            }

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            mLog.error("ERROR: " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * The default target is Network.secure() with no name; paramName is not used.
     */
    public Network.Builder instanceNetworkParams(String paramName) {
        return Network.secure();
    }

    @Override
    public void setProperties(Map<String, Object> properties) {
    }

    @Override
    public void setActivity(Activity activity) {

        mActivity = activity;
    }
}
