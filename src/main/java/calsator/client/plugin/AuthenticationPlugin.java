/*
 * Passes login and logout actions to DAPAuthentication. The JSON in the first parameter becomes a
 * MessageContainer, and the result codes from the callback are mapped onto the PluginData result.
 */
package calsator.client.plugin;

import android.app.Activity;

import calsator.client.core.interfaces.PluginBase;
import calsator.client.core.listener.OnResultListener;
import calsator.client.deviceapis.DAPAuthentication;
import calsator.client.domain.MessageContainer;
import calsator.client.util.JsonUtils;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationPlugin extends PluginBase {

  private static final Logger mLog = LoggerFactory.getLogger(AuthenticationPlugin.class);

  public static final String ACTION_DOLOGIN = "doLogin";

  @Deprecated
  public static final String ACTION_LOGIN = "login";

  public static final String ACTION_DOLOGOUT = "doLogout";

  @Deprecated
  public static final String ACTION_LOGOUT = "logout";

  public AuthenticationPlugin(final Activity activity) {
    super(activity);
  }

  @Override
  public void execute(final String action, final PluginData data) throws Exception {
    String[] params = data.getParams();
    try {
      MessageContainer container = JsonUtils.unmarshal(params[0], MessageContainer.class);
      // Code 1 carries a MessageContainer result and code 0 a serializable error payload; any
      // other code gives a bare execute error.
      OnResultListener listener = (reqCode, result) -> {
        switch (reqCode) {
          case 1:
            data.setResultData((MessageContainer) result);
            break;
          case 0:
            data.setExecuteError((Serializable) result);
            break;
          default:
            data.setExecuteError();
        }
      };
      switch (action) {
        // The deprecated login and logout names fall through to the same calls as doLogin and
        // doLogout.
        case ACTION_LOGIN:
        case ACTION_DOLOGIN:
          DAPAuthentication.doLogin(getActivity(), container, listener);
          break;
        case ACTION_LOGOUT:
        case ACTION_DOLOGOUT:
          DAPAuthentication.doLogout(getActivity(), container, listener);
          break;
        default:
          data.setInvalidActionError();
          break;
      }
    } catch (Exception e) {
      mLog.error("ERROR: " + e.getMessage());
      data.setExecuteError();
    }
  }
}
