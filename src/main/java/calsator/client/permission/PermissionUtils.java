/*
 * Checks runtime permissions and starts PermissionActivity when any are missing. The caller's
 * listener goes through the static PermissionActivity.mListener and the other inputs through
 * intent extras keyed by the KEY_ constants. checkPermissions is synchronous: when everything is
 * granted it calls the listener at once on the caller's thread. The async variants run a
 * PermissionTask that checks in onPreExecute and either calls the listener from a pool thread or
 * launches the activity in async mode. The class also keeps an optional dialog delegate for the
 * denial dialog and a window-type preference in SharedPreferences.
 */
package calsator.client.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import calsator.client.core.interfaces.IDialogDelegate;

import java.lang.ref.WeakReference;

public class PermissionUtils {

  public static final String KEY_PERMISSIONS = "permissions";

  public static final String KEY_REQCODE = "reqCode";

  public static final String KEY_ASYNC_MODE = "asyncMode";

  public static final String KEY_PERMISSION_WINDOW_TYPE = "permissionWindowType";

  /**
   * Equals PermissionActivity.RESULT_ACTION_PERMISSION, so a denial under this code is reported at
   * once without the settings dialog.
   */
  public static final int REQ_MAIN = 0x01;

  public static final String TYPE_ACTIVITY = "activity";
  public static final String TYPE_DIALOG = "dialog";

  /**
   * Static and null until set; when it is null, PermissionActivity falls back to its own
   * AlertDialog.
   */
  private static IDialogDelegate mDialogDelegate;

  public static void setDialogDelegate(IDialogDelegate mDialogDelegate) {
    PermissionUtils.mDialogDelegate = mDialogDelegate;
  }

  public static IDialogDelegate getDialogDelegate() {
    return mDialogDelegate;
  }

  public static boolean checkSelfPermission(final Context context, final String[] permissions) {
    // Every permission must be granted; an empty array returns true.
    for (String permission : permissions) {
      if (!checkSelfPermission(context, permission)) {
        return false;
      }
    }
    return true;
  }

  static boolean checkSelfPermission(final Context context, final String permission) {
    // Up to API 22, permissions are granted at install time, so they count as held.
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1
        || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Synchronized on the class so the three entry points do not interleave their writes to
   * PermissionActivity.mListener.
   */
  public static synchronized void checkPermissions(final Activity activity, final String[] permissions,
      final int reqCode, final OnPermissionListener listener) {
    if (!checkSelfPermission(activity, permissions)) {
      // Stored before startActivity so the activity finds the listener when its results arrive.
      PermissionActivity.mListener = listener;
      final Intent i = new Intent(activity, PermissionActivity.class);
      i.putExtra(PermissionUtils.KEY_PERMISSIONS, permissions);
      i.putExtra(PermissionUtils.KEY_REQCODE, reqCode);
      activity.startActivity(i);
    } else {
      listener.onResult(reqCode, true);
    }
  }

  public static synchronized void asyncCheckPermissions(final Activity activity, final String[] permissions,
      final int reqCode, final OnPermissionListener listener) {
    // Stored before the task runs, because onPreExecute may launch PermissionActivity, which reads
    // it.
    PermissionActivity.mListener = listener;
    new PermissionTask(activity, permissions, reqCode, listener).executeOnExecutor(
        AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public static synchronized void asyncCheckPermissions(final PermissionTask task) {
    PermissionActivity.mListener = task.getPermissionListener();
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public static boolean isWindowType(Context context) {
    // A preferences file named after the package, shared with setWindowType.
    SharedPreferences shared = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    String type = shared.getString(KEY_PERMISSION_WINDOW_TYPE, TYPE_DIALOG);
    // An unset value defaults to dialog and gives false; the result is true for activity or for an
    // empty stored value.
    return TextUtils.isEmpty(type) || TYPE_ACTIVITY.equals(type);
  }

  public static void setWindowType(Context context, String type) {
    SharedPreferences shared = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = shared.edit();
    editor.putString(KEY_PERMISSION_WINDOW_TYPE, type);
    // apply writes to disk in the background, while the in-memory value is visible to isWindowType
    // at once.
    editor.apply();
  }

  public static class PermissionTask extends AsyncTask<Void, Integer, Boolean> {

    private boolean mResult;

    /**
     * Held weakly so a pending task does not keep the starting activity alive.
     */
    private final WeakReference<Activity> mWeak;
    private final String[] mPermissions;
    private final int mReqCode;
    private final OnPermissionListener mListener;

    public PermissionTask(final Activity activity, final String[] permissions, final int reqCode,
        final OnPermissionListener listener) {
      mWeak = new WeakReference<>(activity);
      mPermissions = permissions;
      mReqCode = reqCode;
      mListener = listener;
    }

    @Override
    protected void onPreExecute() {
      // onPreExecute runs on the UI thread before doInBackground, so mResult is set by the time
      // doInBackground reads it.
      mResult = PermissionUtils.checkSelfPermission(mWeak.get(), mPermissions);
      if (!mResult) {
        final Intent i = new Intent(mWeak.get(), PermissionActivity.class);
        i.putExtra(PermissionUtils.KEY_PERMISSIONS, mPermissions);
        i.putExtra(PermissionUtils.KEY_REQCODE, mReqCode);
        // The async flag makes PermissionActivity deliver success through its CallbackTask.
        i.putExtra(PermissionUtils.KEY_ASYNC_MODE, true);
        mWeak.get().startActivity(i);
      }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // When permissions were missing, PermissionActivity reports to the listener; this thread
      // reports only the already-granted case.
      if (mResult) {
        mListener.onResult(mReqCode, true);
      }
      return null;
    }

    public OnPermissionListener getPermissionListener() {
      return mListener;
    }
  }
}
