/*
 * Checks resource files against expected hashes and watches their directory through a supplied
 * FileObserver. The hash loader and forgery listener are supplied through setters and must be in
 * place first. populateResourceHashes must then run: it loads the expected hashes and keys them by
 * absolute path. After that, compareHash checks one file and compareAllHash checks every loaded
 * entry. A mismatch clears the stored install-failure preferences and notifies the listener.
 */
package calsator.client.security;

import android.os.FileObserver;

import calsator.client.core.CalsaTor;
import calsator.client.core.db.BizApp;
import calsator.client.security.crypto.HashCodeGenerator;
import calsator.client.security.interfaces.IHashLoader;
import calsator.client.security.listener.OnForgeryListener;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgeryDetector {

    private static final Logger mLog = LoggerFactory.getLogger(ForgeryDetector.class);

    /**
     * Values below TYPE_FILE_IGNORE count as failures in compareAllHash, while TYPE_FILE_IGNORE
     * and TYPE_HASH_OK count as passing.
     */
    public static final int TYPE_FILE_IGNORE = -1;

    private static final int TYPE_HASH_NULL = -9;
    private static final int TYPE_HASH_NOT_FOUND = -3;
    private static final int TYPE_FILE_NOT_FOUND = -2;
    private static final int TYPE_HASH_ERROR = -4;
    private static final int TYPE_HASH_OK = 1;

    private final FileObserver mFileObserver;
    private Map<String, ResourceHash> mResourceHashes;
    private IHashLoader mHashLoader;
    private OnForgeryListener mForgeryListener;

    public ForgeryDetector(FileObserver fileObserver) {
        mFileObserver = fileObserver;
    }

    public FileObserver getFileObserver() {
        return mFileObserver;
    }


    public void setHashLoader(IHashLoader hashLoader) {
        mHashLoader = hashLoader;
    }

    public void setOnForgeryListener(OnForgeryListener forgeryListener) {
        mForgeryListener = forgeryListener;
    }

    public String populateResourceHashes(String rootPath) {
        // The map is replaced on every call, so a failed load leaves it empty and compareHash then
        // treats every existing file as having no expected hash.
        mResourceHashes = new HashMap<>();
        try {
            List<ResourceHash> list = mHashLoader.onLoad();
            for (ResourceHash rhash : list) {
                // Keys are rootPath joined to the resource path, so "/root" plus "/www/a.js" gives
                // "/root/www/a.js"; compareHash must receive that same absolute form.
                String path = rootPath + rhash.getPath();
                mResourceHashes.put(path, rhash);
            }
            // The outcome is returned as the text "true" or "false", and any loader exception
            // gives "false".
            return "true";
        } catch (Exception e) {
            return "false";
        }
    }

    public boolean compareAllHash() {
        boolean valid = true;
        Iterator<Map.Entry<String, ResourceHash>> iter = mResourceHashes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ResourceHash> m = iter.next();
            // The loop continues after a failure, so every mismatched file reaches the listener
            // and not just the first.
            if (compareHash(m.getKey()) < TYPE_FILE_IGNORE) {
                valid = false;
            }
        }
        return valid;
    }

    public int compareHash(String path) {
        if (mResourceHashes == null) {
            mLog.error("mResourceHashes == null");
            return TYPE_HASH_NULL;
        }

        // Files ending in system_info.js are skipped before any existence or hash check.
        if (path.endsWith("system_info.js")) {
            return TYPE_FILE_IGNORE;
        }

        File file = new File(path);
        if (!file.exists()) {
            mLog.error("ERROR: FILE NOT FOUND : " + path);
            return TYPE_FILE_NOT_FOUND;
        }

        ResourceHash resourceHashObj = mResourceHashes.get(path);
        // Files with no expected hash are not verified and count as passing.
        if (resourceHashObj == null) {
            if (mLog.isTraceEnabled())
                mLog.trace("HASH NOT FOUND : " + path);
            return TYPE_FILE_IGNORE;
        } else {
            String expected = mResourceHashes.get(path).getHashCode();
            String actual = HashCodeGenerator.generateFileHashCode(path);
            // Hashes are compared as exact strings, so a difference in letter case also counts as
            // a mismatch.
            if (!expected.equals(actual)) {
                List<BizApp> lst = CalsaTor.get().resource().bizAppList();
                int nCount = lst.size();

                if( nCount > 0 ) {
                    for( int i = 0; i < nCount; i++) {
                        mLog.debug("BizApp : " + lst.get(i).bizappId);
                    }
                }

                if (mLog.isDebugEnabled())
                    mLog.debug("Invalid hash code found - path:" + path + ", expected:" + expected + ", actual:" + actual);

                String targetDirectory = CalsaTor.get().preference("BizAppInstallFail_targetDirectory");
                String sourceFile = CalsaTor.get().preference("BizAppInstallFail_sourceFile");

                if (mLog.isDebugEnabled())
                {
                    if( targetDirectory != null && sourceFile != null )
                        mLog.debug("BizApp Install Fail : targetDirectory :" + targetDirectory + ", sourceFile:" + sourceFile);
                }

                // Both install-failure preferences are cleared on every mismatch, after they are
                // logged.
                CalsaTor.get().setPreference("BizAppInstallFail_targetDirectory",null);
                CalsaTor.get().setPreference("BizAppInstallFail_sourceFile",null);

                mLog.error("ERROR: INVALID HASH !!!!!!! (" + path + ")");

                // Called before returning, so a listener must have been set.
                mForgeryListener.onForgery(path);
                return TYPE_HASH_ERROR;
            }
            return TYPE_HASH_OK;
        }
    }

    public void startWatching() {
        if (mLog.isDebugEnabled())
            mLog.debug("START WATCHING");
        mFileObserver.startWatching();
    }

    public void stopWatching() {
        if (mLog.isDebugEnabled())
            mLog.debug("STOP WATCHING");
        mFileObserver.stopWatching();
    }

}
