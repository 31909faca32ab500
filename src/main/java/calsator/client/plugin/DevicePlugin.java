/*
 * Answers device queries from DAPDevice for app info, network info, device info and locale, and
 * ignores any parameters.
 */
package calsator.client.plugin;

import android.app.Activity;

import calsator.client.core.interfaces.PluginBase;
import calsator.client.deviceapis.DAPDevice;

import org.json.JSONArray;

public class DevicePlugin extends PluginBase {

  private static final String ACTION_GET_APP_INFO = "getAppInfo";
  private static final String ACTION_GET_NETWORK_INFO = "getNetworkInfo";
  private static final String ACTION_GET_DEVICE_INFO = "getDeviceInfo";
  private static final String ACTION_GET_LOCALE = "getLocale";

  public DevicePlugin(final Activity activity) {
    super(activity);
  }

  @Override
  public void execute(final String action, final PluginData data) throws Exception {
    switch (action) {
      case ACTION_GET_APP_INFO:
        data.setResultData(DAPDevice.getAppInfo(getActivity()));
        break;
      case ACTION_GET_NETWORK_INFO:
        data.setResultData(DAPDevice.getNetworkInfo());
        break;
      case ACTION_GET_DEVICE_INFO:
        DAPDevice.DeviceInfo deviceInfo = DAPDevice.getDeviceInfo(getActivity());
        // Device info goes out as a positional array, so the order of the put calls is the
        // contract: 0 apiVer, 1 uuid, 2 modelName, 3 platformName, 4 platformVersion, 5
        // targetDeviceType. Reordering these lines changes what callers read at each index.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(deviceInfo.apiVer);
        jsonArray.put(deviceInfo.uuid);
        jsonArray.put(deviceInfo.modelName);
        jsonArray.put(deviceInfo.platformName);
        jsonArray.put(deviceInfo.platformVersion);
        jsonArray.put(deviceInfo.targetDeviceType);
        data.setResultDataArray(jsonArray);
        break;
      case ACTION_GET_LOCALE:
        data.setResultData(DAPDevice.getLocale(getActivity()));
        break;
      default:
        data.setInvalidActionError();
        break;
    }
  }
}
