/*
 * Takes a picture through DAPCamera using five positional string parameters. The outcome is
 * reported asynchronously: the callback's code is mapped onto PluginData, which is then sent to
 * JavaScript.
 */
package calsator.client.plugin;

import android.Manifest;
import android.app.Activity;

import calsator.client.core.interfaces.PluginBase;
import calsator.client.deviceapis.DAPCamera;

public class CameraPlugin extends PluginBase {

  private static final String ACTION_TAKE_PICTURE = "takePicture";

  private static final String CAMERA = "camera";

  private static final String LIBRARY = "library";

  /**
   * Positions in the params array: quality, width, height, source type and destination type.
   */
  private static final int KEY_QUALITY = 0;
  private static final int KEY_WIDTH = 1;
  private static final int KEY_HEIGHT = 2;
  private static final int KEY_SRC_TYPE = 3;
  private static final int KEY_DEST_TYPE = 4;

  public CameraPlugin(final Activity activity) {
    super(activity);
  }

  @Override
  public void execute(final String action, final PluginData data) throws Exception {
    switch (action) {
      case ACTION_TAKE_PICTURE:
        String[] params = data.getParams();
        // Index 4 is the highest position read, so at least five parameters are needed; four give
        // an invalid-param error.
        if (params.length <= KEY_DEST_TYPE) {
          data.setInvalidParamError();
          return;
        }
        DAPCamera.CameraConfig config = DAPCamera.CameraConfig.newBuilder().destType(params[KEY_DEST_TYPE])
            .srcType(params[KEY_SRC_TYPE])
            .width(params[KEY_WIDTH])
            .height(params[KEY_HEIGHT])
            .quality(params[KEY_QUALITY]).build();
        // Marked async before the capture starts, because its callback sends the result later with
        // asyncEvaluateJavascript.
        data.setAsyncMode();
        DAPCamera.takePicture(mActivity, config, (reqCode, result) -> {
          // 1 is success, 0 an error with a payload, -1 bad parameters and -999999 a permission
          // failure; any other code is a generic error.
          switch (reqCode) {
            case 1:
              data.setResultData(result);
              break;
            case 0:
              data.setExecuteError(result);
              break;
            case -1:
              data.setInvalidParamError();
              break;
            case -999999:
              data.setPermissionError();
              break;
            default:
              data.setExecuteError();
              break;
          }
          // Runs after every branch, so JavaScript hears back about errors as well as success.
          data.asyncEvaluateJavascript(action);
        });
        break;
      default:
        data.setInvalidActionError();
        break;
    }
  }

  @Override
  protected String[] requiredPermissions() {
    return new String[] {
      Manifest.permission.CAMERA,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
  }
}
