/*
 * Tracks the current connection as a status label, the chosen network's state and its extra info,
 * plus the carrier name read once. afterInitialization reads the carrier name and registers an
 * inner receiver. Each matching broadcast reruns getNetworkStatusProc, which overwrites the fields
 * that the getters and toString read. The three connection fields therefore stay null until the
 * first broadcast arrives. setContext must run before afterInitialization, and onDestroy
 * unregisters the receiver.
 */
package calsator.client.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import calsator.client.core.interfaces.IContextAware;
import calsator.client.core.interfaces.IService;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkStatusService implements IService, IContextAware {

    private static final Logger mLog = LoggerFactory.getLogger(NetworkStatusService.class);

    /**
     * Keys used only by toString for the JSON output.
     */
    private static final String EXTRA_INFO = "extraInfo";
    private static final String STATUS_DETAIL = "statusDetail";
    private static final String STATUS = "status";
    private static final String NETWORK_OPERATION_NAME = "networkOperationName";

    private Context mContext;

    /**
     * One of "3G", "3G/4G", "Wi-Fi", "Bluetooth" or "None"; null before the first broadcast.
     */
    private String mStatus;
    /**
     * Name of the chosen NetworkInfo state, or null when no network info was chosen.
     */
    private String mStatusDetail;
    private String mExtraInfo;
    private String mNetworkOperatorName;

    private ConnectReceiver mConnectReceiver;

    @Override
    public boolean afterInitialization() {
        // A null TelephonyManager fails initialization before any receiver is registered, so
        // onDestroy then has nothing to unregister.
        TelephonyManager teleManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (teleManager == null) {
            mLog.error("manager == null");
            return false;
        } else {
            // Read only here; broadcasts never refresh the carrier name.
            mNetworkOperatorName = teleManager.getNetworkOperatorName();
            // Register Broadcast Receiver
            mConnectReceiver = new ConnectReceiver();

            // One receiver is registered under four separate filters; only the connectivity one
            // tells of mobile data.
            mContext.registerReceiver(mConnectReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            mContext.registerReceiver(mConnectReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
            mContext.registerReceiver(mConnectReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            mContext.registerReceiver(mConnectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // One unregisterReceiver call removes the receiver from all four filters it was registered
        // under.
        if(mContext != null && mConnectReceiver != null)
            mContext.unregisterReceiver(mConnectReceiver);
    }

    public String getStatus() {
        return mStatus;
    }

    public String getStatusDetail() {
        return mStatusDetail;
    }

    public String getNetworkOperatorName() {
        return mNetworkOperatorName;
    }

    public String getExtraInfo() {
        return mExtraInfo;
    }

    @Override
    public String toString() {
        // JSONObject.put with a null value removes the key. Before the first broadcast, the output
        // therefore holds at most networkOperationName.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(STATUS, mStatus);
            jsonObj.put(STATUS_DETAIL, mStatusDetail);
            jsonObj.put(EXTRA_INFO, mExtraInfo);
            jsonObj.put(NETWORK_OPERATION_NAME, mNetworkOperatorName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }


    /**
     * Callers here ignore the returned array and rely on its side effect on the fields. With no
     * ConnectivityManager, the previous values come back unchanged.
     */
    private String[] getNetworkStatusProc(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager == null) {
            mLog.error("ERROR: manager == null");
            return new String[]{mStatus, mStatusDetail, mExtraInfo};
        } else {
            try {
                NetworkInfo info = null;
                // Above M, only the active network is read. At M or below, each type is queried
                // and the first connected one wins, in the order mobile, Wi-Fi, Bluetooth.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    info = connManager.getActiveNetworkInfo();
                    if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected()) {
                        TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // Example: mobile on LTE gives "3G/4G"; any other radio type, or a null
                        // TelephonyManager, leaves "3G".
                        mStatus = "3G";

                        if (teleManager != null && teleManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE)
                            mStatus = mStatus + "/4G";
                    } else if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                        mStatus = "Wi-Fi";
                    } else if (info != null && info.getType() == ConnectivityManager.TYPE_BLUETOOTH && info.isConnected()) {
                        mStatus = "Bluetooth";
                    } else {
                        // Also reached for other types and for an active network that is not
                        // connected. In that case info can be non-null, so detail and extra info
                        // still come from it.
                        mStatus = "None";
                    }
                } else {
                    NetworkInfo mobileNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wiFiNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo bluetoothNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);

                    if (mobileNetInfo != null && mobileNetInfo.isConnected()) {
                        TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                        mStatus = "3G";
                        if (teleManager != null && teleManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE)
                            mStatus = mStatus + "/4G";
                        info = mobileNetInfo;
                    } else if (wiFiNetInfo != null && wiFiNetInfo.isConnected()) {
                        mStatus = "Wi-Fi";
                        info = wiFiNetInfo;
                    } else if (bluetoothNetInfo != null && bluetoothNetInfo.isConnected()) {
                        mStatus = "Bluetooth";
                        info = bluetoothNetInfo;
                    } else {
                        // info stays null here, so detail and extra info both become null.
                        mStatus = "None";
                    }
                }

                mStatusDetail = info == null ? null : info.getState().toString();
                mExtraInfo = info == null ? null : info.getExtraInfo();

            } catch (Exception e) {
                e.printStackTrace();
                mLog.error(e.getMessage());
            }
            return new String[]{mStatus, mStatusDetail, mExtraInfo};
        }
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    private class ConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only these four actions trigger a refresh; any other action is ignored.
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())
                    || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())
                    || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())
                    || ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

                try {
                    NetworkStatusService.this.getNetworkStatusProc(context);
                } catch (Exception e) { }
            }
        }
    }
}
