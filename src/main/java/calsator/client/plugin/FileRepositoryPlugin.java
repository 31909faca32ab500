/*
 * Saves, lists and removes files in a repository directory from DAPFileRepository, picked by the
 * first parameter or the default directory when that parameter is empty. save validates its path,
 * name and zip flag and uses canonical paths to keep every target inside the repository. It then
 * runs asynchronously and reports through a listener, while find and remove answer at once.
 */
package calsator.client.plugin;

import android.Manifest;
import android.app.Activity;
import android.text.TextUtils;

import calsator.client.core.interfaces.PluginBase;
import calsator.client.core.listener.OnResultListener;
import calsator.client.deviceapis.DAPFileRepository;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRepositoryPlugin extends PluginBase {

  private static final Logger mLog = LoggerFactory.getLogger(FileRepositoryPlugin.class);

  public static final String ACTION_SAVE = "save";
  public static final String ACTION_FIND = "find";
  public static final String ACTION_REMOVE = "remove";

  public FileRepositoryPlugin(Activity activity) {
    super(activity);
  }

  /**
   * Null, blank and the literal text null (after trimming) count as missing; for example, " null "
   * returns true.
   */
  private boolean hasNull(String... args) {
    for (String arg : args) {
      if (arg == null || arg.trim().length() == 0 || arg.trim().equals("null")) {
        return true;
      }
    }
    return false;
  }

  private boolean isInsideDir(File baseDir, File file) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    // The trailing separator stops a sibling directory such as repo2 from passing as inside repo.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    // Canonical paths resolve .. and symlinks, so a name like ../x resolves outside the base and
    // fails.
    return file.getCanonicalPath().startsWith(prefix);
  }

  @Override
  public void execute(String action, PluginData data) throws Exception {
    String[] params = data.getParams();

    // The repository name is the one parameter every action needs.
    if (params == null || params.length <= 0) {
      mLog.error("ERROR: params == null");
      data.setInvalidParamError();
      return;
    }
    String repo = params[0].trim();
    String path = null;
    if (params.length > 1) {
      path = params[1].trim();
    }
    String name = null;
    if (params.length > 2) {
      name = params[2].trim();
    }

    File repositoryRootDir = DAPFileRepository.getRepositoryDir(this.getActivity());
    // An empty repository name keeps the default directory.
    if (!TextUtils.isEmpty(repo)) {
      repositoryRootDir = DAPFileRepository.getRepositoryDir(this.getActivity(), repo);
    }

    switch (action) {
      case ACTION_SAVE:
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
          data.setInvalidParamError();
          return;
        }
        // The fourth parameter is the zip flag; hasNull also rejects a path or name that is blank
        // or the literal null, which the emptiness check above lets through.
        if (params.length < 4 || hasNull(path, name, params[3])) {
          data.setInvalidParamError();
          return;
        }
        String zipStr = params[3];
        // parseBoolean gives true only for true in any letter case; any other text saves without
        // zipping.
        boolean wantZip = Boolean.parseBoolean(zipStr);
        File compress;
        if (wantZip) {
          // With zip, the archive is named name.zip, and a second file named name is passed as the
          // target.
          compress = new File(repositoryRootDir, name + ".zip");
        } else {
          compress = new File(repositoryRootDir, name);
        }
        // Both the archive and, for zip, the target must resolve inside the repository; for
        // example, the name ../../x fails and nothing is saved.
        if (!isInsideDir(repositoryRootDir, compress)
            || (wantZip && !isInsideDir(repositoryRootDir, new File(repositoryRootDir, name)))) {
          mLog.error("ERROR: invalid name");
          data.setInvalidParamError();
          return;
        }
        OnResultListener listener = (reqCode, result) -> {
          // 1 is success and -1 an error with a message; 0 and any other code give a generic
          // error.
          switch (reqCode) {
            case 1:
              data.setResultData((Serializable) result);
              break;
            case -1:
              data.setExecuteError((String) result);
              break;
            case 0:
            default:
              data.setExecuteError();
              break;
          }
          data.asyncEvaluateJavascript(action);
        };
        data.setAsyncMode();
        if (wantZip) {
          File target = new File(repositoryRootDir, name);
          DAPFileRepository.save(getActivity(), path, compress, target, listener);
        } else {
          DAPFileRepository.save(getActivity(), path, compress, listener);
        }
        break;
      case ACTION_FIND:
        // path is null when only the repository was given.
        data.setResultData((Serializable) DAPFileRepository.find(mActivity, repositoryRootDir, path));
        break;
      case ACTION_REMOVE:
        // Also rejects the text null; removal uses the repository name, not repositoryRootDir.
        if (hasNull(repo)) {
          data.setInvalidParamError();
          return;
        }
        boolean result = DAPFileRepository.remove(repo);
        if (!result) {
          data.setExecuteError();
          return;
        }
        data.setResultData(true);
        break;
      default:
        data.setInvalidActionError();
        break;
    }
  }

  @Override
  protected String[] requiredPermissions() {
    return new String[] {
      Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
  }
}
