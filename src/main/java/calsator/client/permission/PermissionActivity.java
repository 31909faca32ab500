/*
 * Runs a runtime permission request and reports the outcome to the listener in the static
 * mListener field, which the caller stores before starting the activity. onCreate reads the
 * permissions, request code and async flag from the intent and asks the system.
 * onRequestPermissionsResult either reports success or calls showPermissionDialog, which offers
 * the app settings page or reports denial. Returning from settings runs onActivityResult, which
 * checks the permissions again and reports success or denial. Success reaches the listener on the
 * main thread, or through CallbackTask on a pool thread in async mode, and the reporting paths
 * clear mListener.
 */
package calsator.client.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import calsator.android.core.R;
import calsator.client.core.interfaces.IDialogDelegate;

public final class PermissionActivity extends Activity {

  private static final String TAG = "PermissionActivity";

  /**
   * Request code for the app settings screen; showPermissionDialog also reads it as the final
   * round, after which denial is reported without asking again.
   */
  private static final int RESULT_ACTION_PERMISSION = 1;

  private int mReqCode;

  private String[] mPermissions;

  private boolean mAsyncMode;

  /**
   * PermissionUtils stores the caller's listener here before launching this activity; being
   * static, it holds one pending listener, and a new assignment replaces the old one.
   */
  public static OnPermissionListener mListener;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.hone_permission_layout);

    // A value of -1 means the extra is missing, so callers cannot use -1 as a request code.
    mReqCode = getIntent().getIntExtra(PermissionUtils.KEY_REQCODE, -1);
    mPermissions = getIntent().getStringArrayExtra(PermissionUtils.KEY_PERMISSIONS);
    // PermissionTask sets this flag; checkPermissions leaves it unset, so its listener is called
    // on the main thread.
    mAsyncMode = getIntent().getBooleanExtra(PermissionUtils.KEY_ASYNC_MODE, false);

    if (mPermissions == null) {
      Log.e(TAG, "permissions == null");
      finish();
      return;
    }
    if (mReqCode == -1) {
      Log.e(TAG, "reqCode == -1");
      finish();
      return;
    }
    requestPermission();
  }

  private void requestPermission() {
    // Runtime permissions exist only from API 23, so no request is made on older versions.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
      ActivityCompat.requestPermissions(this, mPermissions, mReqCode);
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
      final int[] grantResults) {
    if (mListener == null) {
      Log.e(TAG, "mListener == null");
      finish();
      return;
    }

    // An interrupted request brings no results, and grants nothing.
    boolean isAllGranted = grantResults.length > 0;
    // A single denial fails the whole request; for example, results {GRANTED, DENIED} give false
    // and lead to the dialog.
    for (int grantResult : grantResults) {
      if (grantResult == PackageManager.PERMISSION_DENIED) {
        isAllGranted = false;
        break;
      }
    }
    if (isAllGranted) {
      // finish only schedules the end of the activity, so the callback below still runs.
      finish();
      if (mAsyncMode) {
        new CallbackTask(requestCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        mListener.onResult(requestCode, true);
        mListener = null;
      }
    } else {
      showPermissionDialog(requestCode);
    }
  }

  private void showPermissionDialog(final int reqCode) {
    // Code 1 means the user already went through settings and still lacks a permission, so denial
    // is reported without another dialog. A request first made with code 1, such as REQ_MAIN, also
    // lands here after its first denial.
    if (reqCode == PermissionActivity.RESULT_ACTION_PERMISSION) {
      if (PermissionActivity.mListener != null) {
        PermissionActivity.mListener.onResult(mReqCode, false);
        PermissionActivity.mListener = null;
        finish();
      }
    } else {
      // A delegate set through PermissionUtils.setDialogDelegate replaces the built-in
      // AlertDialog.
      IDialogDelegate dialogDelegate = PermissionUtils.getDialogDelegate();
      String message = getString(R.string.permission_message);

      if (dialogDelegate != null) {
        // use def dialog delegate
        dialogDelegate.show("confirm", getString(R.string.permission_title), message, (which, result) -> {
          // Choice 1 is taken as cancel; any other choice opens this app's settings page, and its
          // return arrives in onActivityResult.
          if (which != 1) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, RESULT_ACTION_PERMISSION);
          } else {
            if (PermissionActivity.mListener != null) {
              PermissionActivity.mListener.onResult(reqCode, false);
            }
            PermissionActivity.mListener = null;
            finish();
          }
        });
      } else {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_title);
        builder.setMessage(message);
        builder.setNegativeButton(getString("button_cancel"), (dialog, which) -> {
          dialog.dismiss();
          if (PermissionActivity.mListener != null) {
            PermissionActivity.mListener.onResult(reqCode, false);
          }
          PermissionActivity.mListener = null;
          finish();
        });
        builder.setPositiveButton(getString("button_set"), (dialog, which) -> {
          dialog.dismiss();
          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          intent.setData(Uri.parse("package:" + getPackageName()));
          startActivityForResult(intent, RESULT_ACTION_PERMISSION);
        });
        // Back presses and outside touches cannot dismiss the dialog, so it ends through one of
        // its two buttons.
        builder.setCancelable(false);
        builder.show();
      }
    }
  }

  private String getString(final String resName) {
    // The string is looked up by name at runtime; an unknown name gives id 0, and getString then
    // throws Resources.NotFoundException.
    int id = getResources().getIdentifier(resName, "string", getPackageName());
    return getString(id);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == RESULT_ACTION_PERMISSION) {
      // The user may have changed permissions in settings, so they are checked again instead of
      // reusing the earlier result.
      if (PermissionUtils.checkSelfPermission(this, mPermissions)) {
        if (PermissionActivity.mListener == null) {
          Log.e(TAG, "mListener == null");
          finish();
        } else {
          finish();
          if (mAsyncMode) {
            new CallbackTask(mReqCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } else {
            if (PermissionActivity.mListener != null) {
              PermissionActivity.mListener.onResult(mReqCode, true);
            }
            PermissionActivity.mListener = null;
          }
        }
      } else {
        // requestCode is 1 here, so showPermissionDialog reports denial and finishes instead of
        // asking again.
        showPermissionDialog(requestCode);
      }
    }
  }

  /**
   * Back presses are ignored, so the activity cannot be left without one of the result paths
   * running.
   */
  @Override
  public void onBackPressed() {

  }

  /**
   * Calls the listener off the main thread when the activity runs in async mode.
   */
  static class CallbackTask extends AsyncTask<Void, Integer, Boolean> {
    final int mReqCode;
    /**
     * The listener is captured when the task is created, before a later request can replace the
     * static field.
     */
    final OnPermissionListener mListener = PermissionActivity.mListener;

    CallbackTask(final int reqCode) {
      mReqCode = reqCode;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      mListener.onResult(mReqCode, true);
      // The static field is cleared only if no new request has stored a different listener in the
      // meantime.
      if (PermissionActivity.mListener == mListener) {
        PermissionActivity.mListener = null;
      }
      return true;
    }
  }
}
