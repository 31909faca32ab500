/*
 * Verifies business-app hashes before the action flow continues, but only when biz-app security is
 * enabled in config. execute skips straight to the next action when it is disabled and reports an
 * error when no auth token exists. Otherwise it stores the security service and starts
 * VerifyBizAppTask on the thread pool. The task syncs the hash master, validates every hash unless
 * the "isLauncherReviewVersion" preference is "true", and may start file watching. It then sets
 * "isReceivedHash" and advances the flow.
 */
package calsator.client.actionflow.action;

import android.os.AsyncTask;

import calsator.android.core.R;
import calsator.client.ErrorCode;
import calsator.client.core.Dialog;
import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.IActionController;
import calsator.client.core.interfaces.RetryActionBase;
import calsator.client.service.BizAppSecurityService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyBizAppAction extends RetryActionBase implements IActionController {

	private static final Logger mLog = LoggerFactory.getLogger(VerifyBizAppAction.class);

	/**
	 * Property key read by isFileObserver.
	 */
	private static final String KEY_FILE_OBSERVER = "fileObserver";

	/**
	 * Set only in execute after both checks pass; startWatching and stopWatching test it for null
	 * because they may run before that point.
	 */
	private BizAppSecurityService mBizAppSecurityService;


	public VerifyBizAppAction(Map<String, Object> properties) {
		super(properties);
	}

	@Override
	public void execute() {
		if (!CalsaTor.get().config().json().getBizAppSecurity().isEnabled()) {
			if (mLog.isDebugEnabled()) {
				mLog.debug("getBizAppSecurity().isEnabled() == false");
			}
			doNextAction(mActivity);

			return;
		}

		if (!hasAuthToken()) {
			doErrorAction(errorMap(ErrorCode.ACTION_NOT_FOUND_AUTHTOKEN));
			return;
		}

		mBizAppSecurityService = CalsaTor.get().security();

		VerifyBizAppTask.newInstance(this);
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public int getLoadingScreenId() {
		return R.string.verifybizapp_loading;
	}

	/**
	 * Accepts the String "true" or a Boolean. Other types, or a null value that fails unboxing,
	 * throw inside the try and give false.
	 */
	private boolean isFileObserver() {
		try {
			if (mProperties == null) {
				return false;
			}

			if (!mProperties.containsKey(KEY_FILE_OBSERVER)) {
				return false;
			}

			Object fileObserver = mProperties.get(KEY_FILE_OBSERVER);

			if (fileObserver instanceof String) {
				return ("true".equals(fileObserver));
			} else {
				return (Boolean) mProperties.get(KEY_FILE_OBSERVER);
			}
		} catch (Exception ex) {
			return false;
		}
	}

	public void startWatching() {
		if (mBizAppSecurityService != null) {
			mBizAppSecurityService.startWatching();
		}
	}

	public void stopWatching() {
		if (mBizAppSecurityService != null) {
			mBizAppSecurityService.stopWatching();
		}
	}

	static class VerifyBizAppTask extends AsyncTask<Void, Void, Boolean> {

		final VerifyBizAppAction mAction;

		static void newInstance(VerifyBizAppAction action) {
			VerifyBizAppTask task = new VerifyBizAppTask(action);
			// Runs on the thread-pool executor instead of the default serial executor.
			task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		}

		VerifyBizAppTask(VerifyBizAppAction action) {
			mAction = action;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			String hashSync = mAction.mBizAppSecurityService.populateBizAppHashMaster();

			// Only the exact string "true" counts as success; on failure an error dialog built
			// with processKill is shown and the flow does not continue.
			if (!"true".equals(hashSync)) {
				mLog.error("ERROR: FAILED TO GET HASH INFO");

				mAction.alert().show(Dialog.builder().error(R.string.network_occur_error).processKill().build());

				return false;
			}

			// Hash validation is skipped when the "isLauncherReviewVersion" preference is "true".
			if(!CalsaTor.get().preference("isLauncherReviewVersion", "false").equals("true")) {
				mAction.mBizAppSecurityService.validateAllHashes();
			}

			if (mAction.isFileObserver()) {
				mAction.mBizAppSecurityService.startWatching();
			}

			CalsaTor.get().setPreference("isReceivedHash", "true");

			// The next action is started from the background thread.
			mAction.doNextAction(mAction.mActivity);

			return true;
		}
	}

}
