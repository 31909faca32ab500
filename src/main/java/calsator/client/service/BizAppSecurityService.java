/*
 * Builds a forgery detector during afterInitialization from three parts: a file observer on the
 * resource directory, a hash loader bound to the activity, and a listener that is told of forgery.
 * The populate and validate methods pass straight to that detector and read the resource path from
 * CalsaTor each time. setActivity must run before afterInitialization, because the hash loader
 * takes the activity at that moment. The start and stop methods check for a missing detector, so
 * they do nothing before initialization.
 */
package calsator.client.service;

import android.app.Activity;
import android.os.FileObserver;

import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.IActivityAware;
import calsator.client.core.interfaces.IService;
import calsator.client.security.BizAppFileObserver;
import calsator.client.security.BizAppForgeryListener;
import calsator.client.security.BizAppHashLoader;
import calsator.client.security.ForgeryDetector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BizAppSecurityService provides acessor to the ForgeryDetector which monitors hash values of business applications.
 */
public class BizAppSecurityService implements IService, IActivityAware {

    private static final Logger mLog = LoggerFactory.getLogger(BizAppSecurityService.class);

    private Activity mActivity;
    private ForgeryDetector mDetector;

    @Override
    public boolean afterInitialization() {
        BizAppForgeryListener listener = new BizAppForgeryListener();
        mDetector = new ForgeryDetector(initFileObserver());
        // mActivity is read here, so an activity set after afterInitialization never reaches the
        // hash loader.
        mDetector.setHashLoader(new BizAppHashLoader(mActivity));
        mDetector.setOnForgeryListener(listener);

        if(mLog.isDebugEnabled())
            mLog.debug("ForgeryDetector has been initialized.");

        return true;
    }

    @Override
    public void onDestroy() {
        // stopWatching checks the detector for null, so destroying the service before
        // afterInitialization does nothing.
        stopWatching();
    }

    private FileObserver initFileObserver() {
        // The mask passes only modify, create and delete events under the resource path to the
        // observer.
        return new BizAppFileObserver(CalsaTor.get().resource().resourcePath(), (FileObserver.MODIFY | FileObserver.CREATE | FileObserver.DELETE));
    }

    /**
     * Needs afterInitialization to have run first, since mDetector is null until then and this and
     * both validate methods would throw NullPointerException.
     */
    public String populateBizAppHashMaster() {
        String path = CalsaTor.get().resource().resourcePath();
        return mDetector.populateResourceHashes(path);
    }

    public void validateAllHashes() {
        mDetector.compareAllHash();
    }

    public int validateHash(String resourceName) {
        // Returns the detector's int result unchanged for the named resource.
        return mDetector.compareHash(resourceName);
    }

    public void startWatching() {
        if(mDetector != null)
            mDetector.startWatching();
    }

    public void stopWatching() {
        if(mDetector != null)
            mDetector.stopWatching();
    }

    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
