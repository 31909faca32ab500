/*
 * Sends contact find, add and remove actions to DAPContact. Parameter counts are checked first,
 * and bad counts or unknown actions are reported as errors.
 */
package calsator.client.plugin;

import android.Manifest;
import android.app.Activity;

import calsator.client.core.interfaces.PluginBase;
import calsator.client.deviceapis.DAPContact;
import calsator.client.util.JsonUtils;

public class ContactPlugin extends PluginBase {
  public static final String ACTION_FIND = "find";
  public static final String ACTION_ADD = "add";
  public static final String ACTION_REMOVE = "remove";

  public ContactPlugin(Activity activity) {
    super(activity);
  }

  @Override
  public void execute(String action, PluginData data) throws Exception {
    String[] params = data.getParams();
    switch (action) {
      case ACTION_FIND:
        boolean isEmail = false;
        // Exactly two parameters are expected: a type and the search value.
        if (params.length == 2) {
          String type = params[0];
          String value = params[1];
          // A type of * or one containing email searches by email; for example, type phone with
          // value 555 searches without it.
          if (type.equals("*") || type.contains("email")) {
            isEmail = true;
          }
          data.setResultData(DAPContact.find(getActivity(), isEmail, value));
        } else {
          data.setInvalidParamError();
        }
        break;
      case ACTION_ADD:
        // An empty params array gives null, which becomes an invalid-param error.
        String json = params.length > 0 ? params[0] : null;
        if (json != null) {
          // The first parameter is JSON for a DAPContact.AddContact; on success no result data is
          // set.
          DAPContact.AddContact contact = JsonUtils.unmarshal(json, DAPContact.AddContact.class);
          DAPContact.add(getActivity(), contact);
        } else {
          data.setInvalidParamError();
        }
        break;
      case ACTION_REMOVE:
        // Exactly one parameter is expected, and it is passed to DAPContact.remove as it is.
        if (params.length == 1) {
          DAPContact.remove(getActivity(), params[0]);
        } else {
          data.setInvalidParamError();
        }
        break;
      default:
        data.setInvalidActionError();
        break;
    }
  }

  @Override
  protected String[] requiredPermissions() {
    return new String[]{
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS
    };
  }
}
