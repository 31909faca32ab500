/*
 * Lazily created singleton that hands out a network client. Each net() call builds a fresh
 * NetworkOkHttp client and header object, binds both to the given activity and links the header to
 * the client. reset() drops them and the singleton, so the next get() starts over.
 */
package calsator.client.core;

import android.app.Activity;

import calsator.client.core.interfaces.NetworkBase;
import calsator.client.core.net.NetworkHeader;
import calsator.client.core.net.okhttp.NetworkOkHttp;

public class NetworkDelegate {


    /*===========================================================================
    * SINGLETON
    *---------------------------------------------------------------------------
    */
    private static NetworkDelegate mInst;

    public static NetworkDelegate get() {
        if (mInst == null) {
            mInst = new NetworkDelegate();
        }
        return mInst;
    }

    private NetworkDelegate() {}


    /*===========================================================================
    * ATTRIBUTES
    *---------------------------------------------------------------------------
    */
    private NetworkHeader mNetHeader;
    private NetworkBase mNet;

    /*===========================================================================
    * FLUENT SETTER METHODS
    *---------------------------------------------------------------------------
    */
    public NetworkBase net(Activity activity) {
        // Replaces any client from an earlier call; callers holding the old one keep using it.
        mNet = new NetworkOkHttp();
        mNetHeader = new NetworkHeader();
        mNet.setActivity(activity);
        mNet.setNetworkHeaders(mNetHeader);
        mNetHeader.setActivity(activity);
        return mNet;
    }

    public void reset() {
        mNetHeader = null;
        mNet = null;
        // Clearing the instance makes get() construct a new delegate next time.
        mInst = null;
    }
}
