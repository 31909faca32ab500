/*
 * Builds named key providers and encryption providers from the two maps in the pre-configuration
 * and serves them by name. Each provider is created from its class name through BeanUtils. Key
 * providers receive their properties when IPropertiesAware and the activity when IActivityAware;
 * encryption providers receive only properties. The pre-configuration must already hold its JSON,
 * and setActivity must run before afterInitialization. Until afterInitialization runs, both maps
 * are null, so the getters throw NullPointerException and isInitialized reports false.
 */
package calsator.client.service;

import android.app.Activity;

import calsator.client.configuration.child.preconfig.EncryptionProviderConfig;
import calsator.client.configuration.child.preconfig.KeyProviderConfig;
import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.IActivityAware;
import calsator.client.core.interfaces.IPropertiesAware;
import calsator.client.core.interfaces.IService;
import calsator.client.security.interfaces.IEncryptionProvider;
import calsator.client.security.interfaces.IKeyProvider;
import calsator.client.util.BeanUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encryption Service
 */
public class EncryptionService implements IService, IActivityAware {
    private static final Logger mLog = LoggerFactory.getLogger(EncryptionService.class);

    private Activity mActivity;

    private Map<String, IKeyProvider> keyProviders;
    private Map<String, IEncryptionProvider> encryptionProviders;

    private boolean isInitialized;

    @Override
    public boolean afterInitialization() {

        // New maps on each call, so running afterInitialization again drops earlier providers.
        keyProviders = new HashMap<>();
        encryptionProviders = new HashMap<>();

        Map<String, EncryptionProviderConfig> encryptionProvidersConfig = CalsaTor.get().preConfig().json().getEncryptionProviders();
        Map<String, KeyProviderConfig> keyProvidersConfig = CalsaTor.get().preConfig().json().getKeyProviders();

        // KEY PROVIDER
        IKeyProvider keyProvider;
        // Each config key becomes the lookup name for getKeyProvider.
        for(String key : keyProvidersConfig.keySet()) {
            KeyProviderConfig value = keyProvidersConfig.get(key);
            // A class that is not an IKeyProvider throws ClassCastException here. A null result
            // fails both instanceof checks and is skipped below.
            keyProvider = (IKeyProvider) BeanUtils.instantiate(value.getClassName());
            if(keyProvider instanceof IPropertiesAware) {
                ((IPropertiesAware) keyProvider).setProperties(value.getProperties());
            }
            if(keyProvider instanceof IActivityAware) {
                ((IActivityAware) keyProvider).setActivity(mActivity);
            }

            // Skipping null means a name whose class could not be created looks the same as an
            // unknown name.
            if(keyProvider != null)
                keyProviders.put(key, keyProvider);
        }

        // ENCRYPTION PROVIDER
        IEncryptionProvider encryptionProvider;
        for(String key : encryptionProvidersConfig.keySet()) {
            EncryptionProviderConfig value = encryptionProvidersConfig.get(key);
            // Encryption providers get no activity, even when they implement IActivityAware.
            encryptionProvider = (IEncryptionProvider) BeanUtils.instantiate(value.getClassName());
            if(encryptionProvider instanceof IPropertiesAware) {
                ((IPropertiesAware) encryptionProvider).setProperties(value.getProperties());
            }

            // A null from instantiate is stored under its key as well, so a lookup returns null
            // either way.
            encryptionProviders.put(key, encryptionProvider);
        }

        if(mLog.isDebugEnabled())
            mLog.debug(encryptionProviders.toString());

        // Set only after both loops finish; an exception in either loop leaves it false.
        isInitialized = true;

        return true;
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Returns null for names absent from the pre-configuration.
     */
    public IKeyProvider getKeyProvider(String keyProviderName) {
        return keyProviders.get(keyProviderName);
    }

    public IEncryptionProvider getEncryptionProvider(String encryptionProviderName) {
        return encryptionProviders.get(encryptionProviderName);
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
