/*
 * Checks with the server whether the launcher or the launcher app has a newer version and, if
 * either does, shows an update dialog; otherwise it moves the action flow on. The constructor
 * fixes the request's "from" value and the check level from the properties. execute() first
 * fetches the check-update data, which stores the payload in mResponse, and only then runs the two
 * version checks that read it. mWorking stays true while execute() runs, so a second call in that
 * time skips straight to the next action.
 */
package calsator.client.actionflow.action;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.android.core.R;
import calsator.client.Constants;
import calsator.client.core.Dialog;
import calsator.client.core.CalsaTor;
import calsator.client.core.NetworkDelegate;
import calsator.client.core.interfaces.IActionController;
import calsator.client.core.interfaces.RetryActionBase;
import calsator.client.core.net.Network;
import calsator.client.domain.CalsaTorMessage;
import calsator.operations.common.domain.RetrieveCheckUpdateRequest;
import calsator.operations.common.domain.RetrieveCheckUpdateResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckUpdateAction extends RetryActionBase {
	private static final Logger mLog = LoggerFactory.getLogger(CheckUpdateAction.class);

	private static final String KEY_FROM = "from";
	/**
	 * Any check level other than "all" means only a forced update goes on to the version checks.
	 */
	private static final String KEY_CHECK_LEVEL = "checkLevel";
	private static final String KEY_LEVEL_FORCE = "force";
	private static final String KEY_LEVEL_ALL = "all";
	
	private final String mFrom;
	private final String mCheckLevel;
	/**
	 * Set at the start of the work and cleared in the finally block, which also runs on each early
	 * return inside the try.
	 */
	private Boolean mWorking = false;
	
	/**
	 * Null until retrieveCheckUpdateData succeeds; checkLauncherVersion and
	 * checkLauncherAppVersion both read it, so they must run after a successful fetch.
	 */
	private RetrieveCheckUpdateResponse mResponse;
	
	/**
	 * Both values are lower-cased, so "ALL" still matches "all"; a level of "Force" becomes
	 * "force", which limits the check to forced updates.
	 */
	public CheckUpdateAction(Map<String, Object> properties) {
		super(properties);
		
		if(properties.get(KEY_FROM) != null) {
			mFrom = properties.get(KEY_FROM).toString().toLowerCase();
		} else {
			mFrom = "operations";
		}
		
		if(properties.get(KEY_CHECK_LEVEL) != null) {
			mCheckLevel = properties.get(KEY_CHECK_LEVEL).toString().toLowerCase();
		} else {
			mCheckLevel = KEY_LEVEL_ALL;
		}
	}
	
	@Override
	public void execute() {
		// The check runs only when both update actions are found in the flow; without either one
		// the flow just moves on.
		IActionController updateBizAppAction = CalsaTor.get().actionflow().find(true, UpdateBizAppAction.class.getName());
		IActionController updateLauncherAction = CalsaTor.get().actionflow().find(true, UpdateLauncherAction.class.getName());
		if(mWorking || updateBizAppAction == null || updateLauncherAction == null) {
			doNextAction(mActivity);
			return;
		}
		
		try {
			this.mWorking = true;
			
			Map<String, Object> result = this.retrieveCheckUpdateData();
			// A failed fetch goes to doErrorAction with the error map, and the finally block still
			// resets mWorking.
			if(!this.isNetworkResult(result)) {
				mLog.error("ERROR: CHECK UPDATE DATA");
				doErrorAction(result);
				return;
			}

			// Example: level "force" with isForcedUpdate() false skips the dialog; level "all"
			// always goes on to compare versions.
			if(!KEY_LEVEL_ALL.equals(this.mCheckLevel) && !this.mResponse.isForcedUpdate()) {
				if(mLog.isDebugEnabled()) { 
					mLog.debug("CHECK LEVEL : " + this.mCheckLevel + ", FORCE UPDATE : " + this.mResponse.isForcedUpdate());
				}
				doNextAction(mActivity);
				return;
			}
			
			boolean updatedLauncher = this.checkLauncherVersion();
			boolean updatedBizApp = this.checkLauncherAppVersion();
			boolean isUpdated = updatedLauncher | updatedBizApp;

			if(mLog.isDebugEnabled()) { 
				mLog.debug("UPDATED LAUNCHER (" + updatedLauncher + "), UPDATED BIZAPP ("+ updatedBizApp + ")"); 
			}
			
			if(isUpdated) {
				Dialog.Builder dialogBuilder = Dialog.builder();
				dialogBuilder.positiveText(R.string.button_update).finish();
				
				// A forced update shows only the update button, and the flow stops there. An
				// optional one also offers cancel, which goes on with the flow. A listener value of
				// 1 finishes the activity.
				if(this.mResponse.isForcedUpdate()) {
					dialogBuilder.message(R.string.checkupdate_force_update);
					this.alert().show(dialogBuilder.build());
				} else {
					dialogBuilder.message(R.string.checkupdate_common_update).negativeText(R.string.button_cancel)
						.listener((which, dialog) -> {
							if (which == 1) {
								mActivity.finish();
							} else {
								doNextAction(mActivity);
							}
						});
					this.confirm().show(dialogBuilder.build());
				}
				return;
			} else {
				if(mLog.isDebugEnabled()) { mLog.debug("NO UPDATE"); }
				
				doNextAction(mActivity);
				return;
			}
		} catch (Exception e) {
			// The exception is only logged; after the finally block the flow continues below.
			mLog.error("ERROR: " + e.getMessage());
		} finally {
			this.mWorking = false;
		}
		
		// reached after an error
		doNextAction(mActivity);
	}
	
	/**
	 * Posts a request carrying mFrom with the network layer's error handling off and no retries. A
	 * non-null response without an error counts as success, and its payload is kept in mResponse.
	 */
	private Map<String, Object> retrieveCheckUpdateData() {
		CalsaTorMessage message = new CalsaTorMessage<RetrieveCheckUpdateRequest>();
		message.setPayload(new RetrieveCheckUpdateRequest(this.mFrom));
		
		Network.Builder builder = Network.op().body(message)
				.errorHandling(false).retry(0).service(Constants.SERVICE_ID_RETRIEVE_RESUME);
		
		CalsaTorMessage<RetrieveCheckUpdateResponse> response = 
				NetworkDelegate.get().net(mActivity).post(builder.build(), new TypeReference<CalsaTorMessage<RetrieveCheckUpdateResponse>>() {});
		
		if(response != null && response.getError() == null) {
			mResponse = response.getPayload();
			return this.successMap();
		}
		
		return this.errorMap("");
	}
	
	/**
	 * Any difference between the local launcher version name and the server's counts as an update,
	 * even when the server's version is older. A missing local version gives false, and an
	 * exception (such as a missing launcherVersion) is logged and gives false.
	 */
	private boolean checkLauncherVersion() {
		boolean result = false;
		String version = CalsaTor.get().variable(CalsaTor.ENV_LAUNCHER_VERSION_NAME);
		if(version == null) { return false; }
		
		try {
			result = !version.equals(mResponse.launcherVersion.getLauncherVersion());
		} catch(Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Compares as integers: the server's launcher app version must be greater than the saved
	 * "launcherAppVersion" preference, which falls back to the pre-config value. Example: saved
	 * "3" and server "5" give true, while server "3" gives false. Non-numeric text makes parseInt
	 * throw, which is caught and gives false.
	 */
	private boolean checkLauncherAppVersion() {
		final String key = "launcherAppVersion";
		String defaultVersion = CalsaTor.get().preConfig().json().getLauncherAppVersion() + "";
		String prevVersion = CalsaTor.get().preference(key, defaultVersion);
		
		boolean result = false;
		try {
			result = Integer.parseInt(mResponse.launcherApp.getLauncherAppVersion()) > Integer.parseInt(prevVersion);
		} catch(Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		}

		return result;
	}
	
	@Override
	public void onDestroy() {
	}
}
