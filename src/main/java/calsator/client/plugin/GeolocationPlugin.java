/*
 * Serves one-off position requests, interval-based position watches and watch removal through
 * DAPGeolocation. Every call gets the same LocationObserver, so a watch started under an id is
 * cleared later through that id. Position results arrive asynchronously and are sent to JavaScript
 * from the callbacks.
 */
package calsator.client.plugin;

import android.Manifest;
import android.app.Activity;

import calsator.client.core.interfaces.PluginBase;
import calsator.client.deviceapis.DAPGeolocation;

public class GeolocationPlugin extends PluginBase {

  private static final String ACTION_GET_CURRENT_POSITION = "getCurrentPosition";

  private static final String ACTION_WATCH_POSITION = "watchPosition";

  private static final String ACTION_CLEAR_WATCH = "clearWatch";

  /**
   * Created with the plugin and passed to every DAPGeolocation call, so watch and clear work on
   * the same observer.
   */
  private DAPGeolocation.LocationObserver mObserver;

  public GeolocationPlugin(final Activity activity) {
    super(activity);
    mObserver = new DAPGeolocation.LocationObserver(activity);
  }

  @Override
  public void execute(final String action, final PluginData data) throws Exception {
    String[] params = data.getParams();
    switch (action) {
      case ACTION_GET_CURRENT_POSITION:
        // This action takes no parameters, so any parameter is an error.
        if (params.length > 0) {
          data.setInvalidParamError();
          return;
        }
        data.setAsyncMode();
        DAPGeolocation.getCurrentPosition(mObserver, (reqCode, result) -> {
          if (reqCode == 1) {
            data.setResultData(result);
          } else {
            if (result != null) {
              // The failure's own error is forwarded when a result object exists.
              data.setExecuteError(result.error());
            } else {
              data.setExecuteError();
            }
          }
          data.asyncEvaluateJavascript(action);
        });
        break;
      case ACTION_WATCH_POSITION:
        if (params.length < 2) {
          data.setInvalidParamError();
          return;
        }
        // params[0] is the interval and must be an integer; otherwise a NumberFormatException
        // leaves execute.
        int interval = Integer.parseInt(params[0]);
        data.setAsyncMode();
        data.setKeepAlive();

        // The watch id is trimmed here, and clearWatch trims its id the same way, so the two
        // match.
        String watchId = params[1].trim();
        DAPGeolocation.watchPosition(mObserver, watchId, interval, (reqCode, result) -> {
          if (reqCode == 1) {
            data.setResultData(result);
          } else {
            data.setExecuteError();
          }
          data.asyncEvaluateJavascript(action);
        });
        break;
      case ACTION_CLEAR_WATCH:
        if (params.length < 1) {
          data.setInvalidParamError();
          return;
        }
        // Reuses the variable declared in the watch case, because switch cases share one scope.
        watchId = params[0].trim();
        boolean isSuccess = DAPGeolocation.clearWatch(mObserver, watchId);
        // A false return gives an execute error; on success no result data is set.
        if (!isSuccess) {
          data.setExecuteError();
        }
        break;
      default:
        data.setInvalidActionError();
        break;
    }
  }

  @Override
  protected String[] requiredPermissions() {
    return new String[] {
      Manifest.permission.ACCESS_FINE_LOCATION
    };
  }
}
