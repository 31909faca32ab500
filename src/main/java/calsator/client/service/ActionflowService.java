/*
 * Builds two ordered lists of action controllers, one for startup and one for resume, from bean
 * descriptors in the configuration, and runs a list by handing it to ActionBase and starting its
 * first controller. setActivity must come before setJson, because applyPrefix reads the activity's
 * package name. afterInitialization instantiates the lists only when ConfigChecker reports that
 * action flow is enabled. execute and find read those lists, and onDestroy tears them down and
 * clears the flow held by ActionBase.
 */
package calsator.client.service;

import android.app.Activity;
import android.text.TextUtils;

import calsator.client.configuration.ActionflowConfig;
import calsator.client.core.ConfigChecker;
import calsator.client.core.interfaces.ActionBase;
import calsator.client.core.interfaces.IActionController;
import calsator.client.core.interfaces.IActivityAware;
import calsator.client.core.interfaces.IConfiguration;
import calsator.client.core.interfaces.IService;
import calsator.client.domain.BeanInfo;
import calsator.client.util.BeanUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionflowService implements IService, IActivityAware, IConfiguration<ActionflowConfig> {
	private static final Logger mLog = LoggerFactory.getLogger(ActionflowService.class);

	private ActionflowConfig mConfig;

	private List<IActionController> mStartUp;
	private List<IActionController> mResume;

	private Activity mActivity;

	public ActionflowService() {
	}

	@Override
	public void setJson(ActionflowConfig config) {
		applyPrefix(config.getStartUp());
		applyPrefix(config.getResume());
		mConfig = config;
		ConfigChecker.checkActionflow(mActivity, config);
	}

	@Override
	public Class<ActionflowConfig> getConfigClass() {
		return ActionflowConfig.class;
	}

	@Override
	public ActionflowConfig json() {
		return mConfig;
	}

	@Override
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean afterInitialization() {
		if (!ConfigChecker.isActionFlow()) {
			return false;
		}
		mStartUp = createActionflow(mConfig.getStartUp());
		mResume = createActionflow(mConfig.getResume());
		return true;
	}

	@Override
	public void onDestroy() {
		destroy(mStartUp);
		destroy(mResume);
		ActionBase.setActionFlow(null);
	}

	private void destroy(List<IActionController> list) {
		// null while action flow is off
		if (list == null) return;
		for (IActionController controller : list) {
			controller.onDestroy();
		}
	}

	/**
	 * Each descriptor is instantiated reflectively through a constructor taking a Map, which
	 * receives the bean's properties. Config order is kept, and execute depends on that order
	 * because it starts from index 0.
	 */
	private List<IActionController> createActionflow(List<BeanInfo> beanInfos) {
		List<IActionController> list = new ArrayList<>();
		for (BeanInfo bi : beanInfos) {
			list.add(
				BeanUtils.instantiateClass(
					bi.getClassName(),
					IActionController.class,
					new Class<?>[]{Map.class},
					bi.getProperties()
				)
			);
		}
		return list;
	}

	public void execute(Activity activity, boolean isStartupFlow) {
		List<IActionController> actionFlow;
		if (isStartupFlow) {
			if (mStartUp == null || mStartUp.size() == 0) {
				return;
			}
			actionFlow = mStartUp;
		} else {
			if (mResume == null || mResume.size() == 0) {
				return;
			}
			actionFlow = mResume;
		}
		// The whole list is published to ActionBase first, so the first controller can move
		// through the flow with doNextAction.
		ActionBase.setActionFlow(actionFlow);
		IActionController actionController = actionFlow.get(0);
		if (actionController instanceof ActionBase) {
			((ActionBase)actionController).doNextAction(activity);
		}
	}

	/**
	 * Both lists must exist, even when only one is queried, so this returns null whenever action
	 * flow is off.
	 */
	public IActionController find(boolean isStartupFlow, String action) {
		if (mStartUp == null || mResume == null) {
			mLog.error("ERROR: mStartUp == null || mResume == null");
			return null;
		}
		List<IActionController> list = isStartupFlow ? mStartUp : mResume;
		return find(list, action);
	}

	private IActionController find(List<IActionController> list, String action) {
		if (list == null || TextUtils.isEmpty(action)) {
			mLog.error("ERROR: NOT FOUND ACTION (" + action + ")");
			return null;
		}
		for (IActionController ac : list) {
			// Matches the runtime class's fully qualified name without regard to case, so
			// "com.app.LoginAction" matches "com.app.loginaction". With duplicates, the earliest
			// entry wins.
			if (ac.getClass().getName().equalsIgnoreCase(action)) {
				return ac;
			}
		}
		return null;
	}

	//-- Utils
	private void applyPrefix(List<BeanInfo> list) {
		if (list == null) return;
		for (BeanInfo bi : list) {
			if (bi == null) {
				continue;
			}
			// For example, package "com.example.app" turns ".action.Login" into
			// "com.example.app.action.Login". An expanded name no longer starts with ".", so a
			// second pass leaves it unchanged.
			if (bi.getClassName().startsWith(".")) {
				bi.setClassName(mActivity.getPackageName() + bi.getClassName());
			}
		}
	}
}
