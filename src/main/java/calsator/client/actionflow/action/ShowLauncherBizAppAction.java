/*
 * Validates the installed biz apps, then marks the startup action flow as executed, opens the
 * launcher window and moves the flow on.
 */
package calsator.client.actionflow.action;

import calsator.android.core.R;
import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.ActionBase;
import calsator.client.core.interfaces.IActionController;
import calsator.client.window.WindowParams;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowLauncherBizAppAction extends ActionBase implements IActionController {
	private static final Logger mLog = LoggerFactory.getLogger(ShowLauncherBizAppAction.class);
	
	public ShowLauncherBizAppAction(Map<String, Object> properties) {
		super(properties);
	}

	@Override
	public int getLoadingScreenId() {
		return R.string.showlauncherbizapp_progress;
	}

	@Override
	public void execute() {
		// On failed validation it returns without doNextAction, so the flow stops here.
		if(!CalsaTor.get().resource().validateBizApps(mActivity)) { 
			mLog.error("ERROR: INVALID BIZAPP"); 
			return; 
		}
		
		CalsaTor.get().setAttribute("hasStartupActionflowExecuted", Boolean.TRUE);
		CalsaTor.get().window().showWindow(WindowParams.builder().launcher().build());
		this.doNextAction(mActivity);
	}
	
	@Override
	public void onDestroy() {
		
	}
}
