/*
 * Checks whether the installed launcher needs an update, offers it to the user, and otherwise
 * continues the action flow. execute picks either the operations-server lookup or the store lookup
 * from the "from" property. Both lookups fill mForcedUpdate, mLauncherDownloadLink and
 * mLauncherVersionFromServer, which the version check, the dialogs and the download then read, so
 * a lookup must succeed before any of these run. The operations path downloads the APK in
 * LauncherTask and hands it to the package installer; the store path opens the store link. Lookup
 * failures and "no update" outcomes call doNextAction so the flow goes on.
 */
package calsator.client.actionflow.action;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.android.core.R;
import calsator.client.Constants;
import calsator.client.ErrorCode;
import calsator.client.core.Dialog;
import calsator.client.core.CalsaTor;
import calsator.client.core.LoadingDialog;
import calsator.client.core.NetworkDelegate;
import calsator.client.core.interfaces.IActionController;
import calsator.client.core.interfaces.LoadingDialogBase;
import calsator.client.core.interfaces.RetryActionBase;
import calsator.client.core.listener.OnUpdateListener;
import calsator.client.core.net.Network;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.util.AppVersionUtils;
import calsator.client.util.FileSystemUtils;
import calsator.client.util.UriUtils;
import calsator.operations.common.domain.RetrieveLauncherInfoRequest;
import calsator.operations.common.domain.RetrieveLauncherInfoResponse;
import calsator.operations.common.domain.RetrieveStoreLauncherInfoRequest;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateLauncherAction extends RetryActionBase implements IActionController {

	private static final Logger mLog = LoggerFactory.getLogger(UpdateLauncherAction.class);

	/**
	 * Property key read by getFrom that picks the update source.
	 */
	private static final String KEY_FROM = "from";

	/**
	 * Raw flag from the server; isForcedUpdate treats only "1" or "true" as forced.
	 */
	private String mForcedUpdate;
	/**
	 * Used as the download URL by LauncherTask and as the VIEW intent URI by goToStoreLauncher.
	 */
	private String mLauncherDownloadLink;
	private String mLauncherVersionFromServer;

	public UpdateLauncherAction(Map<String, Object> properties) {
		super(properties);
	}

	/**
	 * Returns null when there is no properties map; a non-String value under the key throws
	 * ClassCastException from the cast.
	 */
	private String getFrom() {
		if (mProperties == null) {
			return null;
		}

		return (String) mProperties.get(KEY_FROM);
	}


	@Override
	public void execute() {
		String from = getFrom();

		if (mLog.isDebugEnabled()) {
			mLog.debug("From : " + from);
		}

		// Null, empty or "operations" goes to the operations lookup; any other non-empty value,
		// e.g. "store", goes to the store lookup.
		if (!TextUtils.isEmpty(from) && !"operations".equals(from)) {
			updateFromStore();
		} else {
			updateFromOp();
		}
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public int getLoadingScreenId() {
		return R.string.updatelauncher_check_version_loading;
	}

	/**
	 * Returns "Unknown" when the package lookup throws NameNotFoundException.
	 */
	private String apkVersionName() {
		String apkVersionName = "Unknown";

		String pkg = mActivity.getPackageName();
		PackageManager packageManager = mActivity.getPackageManager();

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(pkg, 0);

			apkVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return apkVersionName;
	}


	private void updateFromOp() {

		// The lookup runs synchronously and fills the shared fields only on success.
		Map result = retrieveLauncherInfoFromOp();

		// A failed lookup is logged and does not block the flow.
		if (!isNetworkResult(result)) {
			mLog.error("ERROR: " + result.get("message"));

			doNextAction(mActivity);

			return;
		}

		// This is plain string equality, not an ordered comparison, so any difference leads to the
		// prompt, e.g. installed "1.2.0" against server "1.1.9".
		if (apkVersionName().equals(mLauncherVersionFromServer)) {
			if (mLog.isDebugEnabled()) {
				mLog.debug("No need to update launcher.");
			}

			doNextAction(mActivity);

			return;
		}


		// The loading screen is hidden before a dialog is shown over it.
		hideLoadingScreen();

		Dialog.Builder builder = Dialog.builder().title(R.string.updatelauncher_update);

		// The forced dialog has only an update button and never calls doNextAction, so the flow
		// does not continue past it.
		if (isForcedUpdate()) {
			alert(builder.message(R.string.updatelauncher_op_force_update).positiveText(R.string.button_update).listener((which, dialog) -> {
				if (mLog.isDebugEnabled()) {
					mLog.debug("Updating launcher forcedly...");
				}

				launcherUpdate();
			}));

		}
		else {
			confirm(builder.message(R.string.updatelauncher_common_update).positiveText(R.string.button_update).negativeText(R.string.button_cancel).listener((which, dialog) -> {
				// Only which == 1 starts the update; any other value skips it and continues the
				// flow.
				if (which != 1) {
					doNextAction(mActivity);
					return;
				}
				if (mLog.isDebugEnabled()) {
					mLog.debug("Updating launcher...");
				}

				launcherUpdate();
			}));

		}

	}


	/**
	 * Sends an empty request. A null response yields errorMap(""), a server error is returned as
	 * is, and a missing payload yields NETWORK_INVALID_RECEIVE_DATA; only a full payload sets the
	 * three fields and returns successMap.
	 */
	private Map<String, Object> retrieveLauncherInfoFromOp() {
		CalsaTorMessage<RetrieveLauncherInfoRequest> request = new CalsaTorMessage<>();

		request.setPayload(new RetrieveLauncherInfoRequest());


		Network.Builder nb = Network.op().service(Constants.SERVICE_ID_RETRIEVE_LAUNCHER_INFO).retry(Constants.RETRY_COUNT).body(request);
		// Under the skip-error policy, network-layer error handling and retries are turned off, so
		// a failure comes back as an error map on the first try.
		if (isSkipErrorPolicy()) {
			nb.errorHandling(false).retry(0);
		}

		CalsaTorMessage<RetrieveLauncherInfoResponse> response = NetworkDelegate.get().net(mActivity).post(nb.build(), new TypeReference<CalsaTorMessage<RetrieveLauncherInfoResponse>>() {
		});

		if (response == null) {
			return errorMap("");
		}

		if (response.getError() != null) {
			return response.getError();
		}

		RetrieveLauncherInfoResponse payload = response.getPayload();
		if (payload == null) {
			return errorMap(ErrorCode.NETWORK_INVALID_RECEIVE_DATA);
		}

		mForcedUpdate = payload.getForcedUpdate();
		mLauncherDownloadLink = payload.getLauncherLink();
		mLauncherVersionFromServer = payload.getLauncherVersion();

		return successMap();
	}

	private void launcherUpdate() {
		LauncherTask.newInstance(this);
	}


	/**
	 * Downloads the APK from mLauncherDownloadLink off the main thread and may move it to another
	 * directory. It then starts the installer on the main thread and finishes the activity; the
	 * static class reaches the action only through mAction.
	 */
	static class LauncherTask extends AsyncTask<Void, Void, Boolean> {

		final UpdateLauncherAction mAction;

		File mApkFile;
		LoadingDialogBase mDialog;
		/**
		 * Makes sure the progress dialog is configured only once, on the first progress callback,
		 * when the total size is first known.
		 */
		boolean mSetMaxValue = false;

		private LauncherTask(UpdateLauncherAction action) {
			mAction = action;
		}

		static void newInstance(UpdateLauncherAction action) {
			LauncherTask task = new LauncherTask(action);

			task.execute();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The loading dialog is obtained on the UI thread before the background work starts.
			mDialog = mAction.loading();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Network.Builder builder = Network.builder(mAction.mLauncherDownloadLink).downloadListener(new OnUpdateListener() {
				@Override
				public void onProgress(long currentPosition, long max, int percentage) {
					if (!mSetMaxValue) {
						mSetMaxValue = true;

						mDialog.show(LoadingDialog.builder().max(max).horizontal().numberFormat(true).type(LoadingDialog.TYPE_UPDATE_LAUNCHER).message(R.string.network_downloading_file).build());
					}

					mDialog.setProgress(currentPosition);
				}
			});

			if (mAction.isSkipErrorPolicy()) {
				builder.errorHandling(false);
			}

			CalsaTorMessage<Map> response = NetworkDelegate.get().net(mAction.mActivity).get(builder.build(), new TypeReference<CalsaTorMessage<Map>>() {
			});

			// Each failure is reported through doErrorAction from the background thread and
			// returns false, so onPostExecute only hides the dialog.
			if (response == null) {
				mAction.doErrorAction(mAction.errorMap(""));

				return false;
			}

			if (response.getError() != null) {
				mAction.doErrorAction(response.getError());

				return false;
			}


			// 다운로드 결과
			Map downloadResult = response.getPayload();

			// The payload's "path" entry holds the local location of the downloaded file.
			mApkFile = new File((String) downloadResult.get("path"));

			if (!mApkFile.exists()) {
				mLog.debug("ERROR: FILE NOT FOUND : " + mApkFile.getAbsolutePath());

				mAction.doErrorAction(mAction.errorMap(ErrorCode.NETWORK_INVALID_RECEIVE_DATA));

				return false;
			}

			// When external storage is off in config, the file is copied to the path made by
			// replacing downloadPath with externalTempPath, e.g. "<download>/a.apk" becomes
			// "<externalTemp>/a.apk". The original is then deleted.
			if (!CalsaTor.get().config().json().getLauncher().getAndroid().isUseExternalStorage()) {
				String downloadPath = CalsaTor.get().resource().downloadPath();
				String externalTempPath = CalsaTor.get().resource().externalTempPath();

				File outFile = new File(mApkFile.getAbsolutePath().replace(downloadPath, externalTempPath));

				FileSystemUtils.copy(mApkFile, outFile);

				// A failed delete aborts the install without calling doErrorAction, even though
				// the copy exists.
				try {
					FileSystemUtils.deleteFile(mApkFile);
				} catch (Exception e) {
					return false;
				}

				mApkFile = outFile;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			mDialog.hide();

			if (!success) {
				return;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// On API 24 and later, the installer must be granted read access to the shared URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			intent.setDataAndType(UriUtils.fromFile(mAction.mActivity, mApkFile), "application/vnd.android.package-archive");

			mAction.mActivity.startActivity(intent);

			// The activity is finished once the installer has been launched.
			mAction.mActivity.finish();

		}

	}

	/**
	 * Unlike the operations path, this path compares versions in order instead of testing
	 * equality.
	 */
	private void updateFromStore() {
		Map result = retrieveLauncherInfoFromStore();

		if (!isNetworkResult(result)) {
			mLog.error("ERROR: " + result.get("message"));

			doNextAction(mActivity);

			return;
		}

		String currentVer = AppVersionUtils.getApplicationVersion(mActivity);
		String newVer = mLauncherVersionFromServer;

		// The review flag is reset on every run and set back to "true" only in the -1 branch
		// below.
		CalsaTor.get().setPreference("isLauncherReviewVersion", "false");

		// A result of -1 marks a review version and continues; any other value except 1 also
		// continues; only 1 reaches the update dialog.
		int compare = AppVersionUtils.compareVersions(currentVer, newVer);

		if (compare == -1) {
			CalsaTor.get().setPreference("isLauncherReviewVersion", "true");

			doNextAction(mActivity);

			return;

		} else if (compare != 1) {
			doNextAction(mActivity);

			return;
		}

		Dialog.Builder builder = Dialog.builder().title(R.string.updatelauncher_update);

		if (isForcedUpdate()) {
			alert(builder.message(R.string.updatelauncher_store_force_update).positiveText(R.string.button_update).listener((which, dialog) -> {
				if (mLog.isDebugEnabled()) {
					mLog.debug("Updating launcher forcedly...");
				}

				goToStoreLauncher();

				// finishAffinity closes every activity in the task after the store has been
				// opened, in both branches.
				mActivity.finishAffinity();
			}));
		}
		else {
			confirm(builder.message(R.string.updatelauncher_common_update).listener((which, dialog) -> {
				if (which != 1) {
					doNextAction(mActivity);
					return;
				}
				if (mLog.isDebugEnabled()) {
					mLog.debug("Updating launcher...");
				}

				goToStoreLauncher();

				mActivity.finishAffinity();
			}));
		}
	}


	/**
	 * Same steps as the operations lookup but with the store service ID; it fills the same three
	 * fields.
	 */
	private Map<String, Object> retrieveLauncherInfoFromStore() {
		CalsaTorMessage<RetrieveStoreLauncherInfoRequest> request = new CalsaTorMessage<>();

		request.setPayload(new RetrieveStoreLauncherInfoRequest());


		Network.Builder nb = Network.op().service(Constants.SERVICE_ID_RETRIEVE_STORE_LAUNCHER_INFO).retry(Constants.RETRY_COUNT).body(request);
		if (isSkipErrorPolicy()) {
			nb.errorHandling(false).retry(0);
		}

		CalsaTorMessage<RetrieveLauncherInfoResponse> response = NetworkDelegate.get().net(mActivity).post(nb.build(), new TypeReference<CalsaTorMessage<RetrieveLauncherInfoResponse>>() {
		});

		if (response == null) {
			return errorMap("");
		}

		if (response.getError() != null) {
			return response.getError();
		}

		RetrieveLauncherInfoResponse payload = response.getPayload();

		if (payload == null) {
			return errorMap(ErrorCode.NETWORK_INVALID_RECEIVE_DATA);
		}

		mForcedUpdate = payload.getForcedUpdate();
		mLauncherDownloadLink = payload.getLauncherLink();
		mLauncherVersionFromServer = payload.getLauncherVersion();

		return successMap();
	}

	/**
	 * For example, "1" and "true" are forced, while "0", "TRUE" and null are not.
	 */
	private boolean isForcedUpdate() {
		return "1".equals(mForcedUpdate) || "true".equals(mForcedUpdate);
	}

	/**
	 * When no app can handle the link, the error is only logged, and callers still finish the
	 * activities.
	 */
	private void goToStoreLauncher() {
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLauncherDownloadLink)));
		} catch (ActivityNotFoundException ex) {
			mLog.error("ERROR: " + ex.getMessage());
		}
	}



}
