/*
 * Installs the biz apps shipped as raw zip resources, but only when the APK version name differs
 * from the one saved after the last install. The file names and the launcher biz app id come from
 * the action's properties. When apps are already in the database, only those whose version differs
 * from the one in their bundled config.xml are reinstalled; otherwise every listed file is
 * installed. After a successful install the APK version name and the launcher app id are saved.
 * execute() continues the flow only when installBuiltInBizApps returns true; on false an alert has
 * already finished the activity or killed the process.
 */
package calsator.client.actionflow.action;

import calsator.android.core.R;
import calsator.client.Constants;
import calsator.client.core.CalsaTor;
import calsator.client.core.db.BizApp;
import calsator.client.core.interfaces.ActionBase;
import calsator.client.core.interfaces.IActionController;
import calsator.client.service.BizAppResourceService;
import calsator.client.util.FileSystemUtils;
import calsator.client.util.PackageUtils;
import calsator.client.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class InstallBuiltinBizAppAction extends ActionBase implements IActionController {
	private static final Logger mLog = LoggerFactory.getLogger(InstallBuiltinBizAppAction.class);
	
	private static final String KEY_BUILT_IN_APP_FILE_NAMES = "builtInBizAppFileNames";
	private static final String KEY_LAUNCHER_ID = "bizAppLauncherId";
	private static final String CONFIG_XML = "config.xml";
	
	/**
	 * Pairs a raw resource file name with the version read from its config.xml; loadBuiltInAppList
	 * keys these by bizAppId.
	 */
	static class BuiltinApp {
		final String fileName;
		final String version;
		
		static BuiltinApp instance(String fileName, String version) {
			return new BuiltinApp(fileName, version);
		}
		
		private BuiltinApp(String fileName, String version) {
			this.fileName = fileName;
			this.version = version;
		}
	}
	
	public InstallBuiltinBizAppAction(Map<String, Object> properties) {
		super(properties);
	}

	@Override
	public void execute() {
		boolean result = this.installBuiltInBizApps();
		if(result) { this.doNextAction(mActivity); }
	}

	@Override
	public int getLoadingScreenId() {
		return R.string.installbuiltinbizapp_loading;
	}

	private String getBizAppLauncherId() {
		if(mProperties == null) { return null; }
		return (String)mProperties.get(KEY_LAUNCHER_ID);
	}
	
	@SuppressWarnings("unchecked")
	private List<String> getBuiltInBizAppFileNames() {
		if(mProperties == null) { return null; }
		return (List<String>)mProperties.get(KEY_BUILT_IN_APP_FILE_NAMES);
	}
	
	private boolean installBuiltInBizApps() {
		String prevVersionName = CalsaTor.get().preference("apkVersionName");
		String currentVersionName = PackageUtils.getVersionName(mActivity);

		if(mLog.isDebugEnabled()) {
			mLog.debug("\n====" +
					"\nSAVED   APK VERSION: " + prevVersionName +
					"\nCURRENT APK VERSION: " + currentVersionName +
					"\n====");
		}

		// On a first run the saved name is null, and equals(null) is false, so the install goes
		// ahead.
		if(currentVersionName.equals(prevVersionName)) {
			mLog.debug("Skipping the installation of the built-in bizapps."); return true;
		}
		
		String launcherId = CalsaTor.get().preConfig().json().getLauncherAppId();
		// An empty saved id means no launcher id was saved before, so the apps are reset only when
		// a saved id differs from the configured one.
		String prevLauncherId = CalsaTor.get().preference(Constants.KEY_LAUNCHER_APP_ID, "");
		if(!prevLauncherId.equals("") && !prevLauncherId.equals(launcherId)) {
			CalsaTor.get().resource().resetApps();
			if(mLog.isInfoEnabled()) {
				mLog.info("CHANGED LAUNCHER APP ID " +
						"<" + launcherId + " != " + prevLauncherId + ">(ENABLE FORCED UPDATE)");
			}
		}
		
		List<String> installAppList = this.getBuiltInBizAppFileNames();
		if(installAppList == null || installAppList.size() == 0) {
			mLog.error("ERROR: apps == null || apps.size() == 0");
			this.alertAndFinish(calsator.android.core.R.string.installbuiltinbizapp_is_empty, "E23002");
			return false;
		}
		
		String bizAppLauncherId = this.getBizAppLauncherId();
		if(bizAppLauncherId == null || bizAppLauncherId.length() == 0) {
			mLog.error("ERROR: launcherApp == null || launcherApp.length() == 0");
			this.alertAndFinish(calsator.android.core.R.string.installbuiltinbizapp_no_launcherbizapp, "E23002");
			return false;
		}
		
		// Set before any install step, so it applies even when the install is later skipped.
		CalsaTor.get().setLauncherBizAppId(bizAppLauncherId);
		
		List<BizApp> bizAppDBList = CalsaTor.get().resource().bizAppList();
		List<String> installBuiltInAppList = new ArrayList<String>();
		
		// With apps already in the database, the list is narrowed to the bundled files whose
		// version differs. Example: an app at 1.0.0 in the database with a bundled config.xml
		// version of 1.0.1 is reinstalled, while equal versions are skipped. Database apps with no
		// bundled zip are logged and skipped, and bundled files whose app is not in the database
		// are not added in this branch.
		if(bizAppDBList != null && bizAppDBList.size() > 0) {
			Map<String, BuiltinApp> builtInAppList = loadBuiltInAppList();
			for(BizApp bizAppDB : bizAppDBList) {
				BuiltinApp builtInApp = builtInAppList.get(bizAppDB.bizappId);
				if(builtInApp == null) {
					mLog.error("builtInApp == null (bizappId: " + bizAppDB.bizappId + ")"); 
					continue;
				}
				
				if(!bizAppDB.version.equals(builtInApp.version)) {
					installBuiltInAppList.add(builtInApp.fileName);
					if(mLog.isDebugEnabled()) {
						mLog.debug("BUILT-IN BIZAPP VERSION : " + 
								builtInApp.fileName + "(" + bizAppDB.version + " != " + builtInApp.version + ")");
					}
				}
			}
			installAppList = installBuiltInAppList;
		}
		
		// Returns without saving the APK version name, so this whole comparison runs again on the
		// next start.
		if(installAppList.size() < 1) {
			if(mLog.isDebugEnabled()) { mLog.debug("SKIPPING THE INSTALLATION OF THE BUILT-IN BIZAPPS"); }
			return true;
		}
		
		if(mLog.isDebugEnabled()) { mLog.debug("Installing the built-in bizapps..."); }
		
		// Every zip is checked before any is installed, so one bad file stops the work before
		// anything changes.
		if(!this.checkZipAvailable(installAppList)) { 
			this.alertAndFinish(calsator.android.core.R.string.installbuiltinbizapp_invalid_error, "E23002"); 
			return false; 
		}
		
		int result = this.installBizApp(installAppList);
		
		switch(result) {
		case -1: 
			// A failed install resets the apps before the process is killed.
			CalsaTor.get().resource().resetApps();
			this.alertAndProcessKill(calsator.android.core.R.string.installbuiltinbizapp_invalid_error, "E23002"); 
			return false;
		case -2: 
			this.alertAndFinish(calsator.android.core.R.string.installbuiltinbizapp_unformatted_error, "E23002"); 
			return false;
		}
		
		// Saving the version name makes the check at the start skip the install next time; the
		// launcher id is written only when it changed.
		CalsaTor.get().setPreference("apkVersionName", PackageUtils.getVersionName(mActivity));
		if(!prevLauncherId.equals(launcherId)) {
			CalsaTor.get().setPreference(Constants.KEY_LAUNCHER_APP_ID, launcherId);
		}
		
		return true;
	}

	private boolean checkZipAvailable(List<String> fileNames) {
		for(String fileName : fileNames) { if(!ZipUtils.isAvailableFromRaw(mActivity, fileName)) { return false; } }
		return true;
	}
	
	/**
	 * Installs the files in list order and stops at the first negative result from installFromRaw.
	 * Returns 1 when every file installed and -1 otherwise.
	 */
	private int installBizApp(List<String> fileNames) {
		int result = BizAppResourceService.INSTALL_OK;
		boolean success = false;
		boolean failed = false;
		BizAppResourceService resource = CalsaTor.get().resource();
		try {
			for(String fileName : fileNames) {
				// getIdentifier returns 0 when no raw resource has this name; that id is passed on
				// as it is.
				int rawResId = mActivity.getResources().getIdentifier(fileName, "raw", mActivity.getPackageName());
				if((result = resource.installFromRaw(mActivity, fileName, rawResId)) < 0) {
					if(mLog.isDebugEnabled()) { mLog.error("ERROR: while installing the built-in bizapp, " + fileName); }
					throw new Exception();
				}
			}
			success = true;
		} catch(Exception e) {
			mLog.error("ERROR: " + e.getMessage());
			failed = true;
		} finally {
			// installed is true only after every file was installed; the rename still runs for
			// every listed file, including any that were never reached.
			boolean installed = success || (!failed && result == BizAppResourceService.INSTALL_OK);
			for(String fileName : fileNames) { resource.renameInstalledDir(installed, fileName); }
		}
		
		return (success) ? 1 : -1;
	}
	
	/**
	 * For each listed file, opens its raw zip, reads the name and version from its config.xml and
	 * maps that name to the file and version. Files with no raw resource, no config.xml, an empty
	 * config.xml or a parse error are logged and left out. When two files declare the same name,
	 * the later one replaces the earlier.
	 */
	private Map<String, BuiltinApp> loadBuiltInAppList() {
		Map<String, BuiltinApp> appList = new HashMap<String, BuiltinApp>();
		List<String> fileNameList = this.getBuiltInBizAppFileNames();
		
		XPath xPath = XPathFactory.newInstance().newXPath();
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			if(fileNameList == null) { 
				mLog.error("ERROR: fileNameList == null");
				return appList;
			}
			
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			
			ZipInputStream zis = null;
			for(String name : fileNameList) {
				try {
					int rawResId = mActivity.getResources().getIdentifier(name, "raw", mActivity.getPackageName());
					if(rawResId != 0) {
						zis = new ZipInputStream(mActivity.getResources().openRawResource(rawResId));
						for(ZipEntry zipEntry = null; (zipEntry = zis.getNextEntry()) != null;) {
							if(zipEntry.isDirectory()) { continue; }
							
							String zipEntryName = zipEntry.getName();
							// Only an entry named exactly "config.xml" matches, so one inside a
							// folder such as "app/config.xml" is ignored.
							if(CONFIG_XML.equals(zipEntryName)) {
								byte[] data = FileSystemUtils.readByte(zis);
								if(data == null || data.length == 0) { continue; }
								
								Document doc = documentBuilder.parse(new InputSource(new ByteArrayInputStream(data)));
								// The XPath takes the first name element anywhere in the document
								// and trims its text; version is read the same way.
								String bizAppId = xPath.evaluate("//name/text()", doc, XPathConstants.STRING).toString().trim();
								String version = xPath.evaluate("//version/text()", doc, XPathConstants.STRING).toString().trim();
								if(mLog.isDebugEnabled()) {
									mLog.debug("NAME: " + name + ", BIZAPPID: " + bizAppId + ", VERSION: " + version);
								}
								
								appList.put(bizAppId, BuiltinApp.instance(name, version));
								// Reading stops at the first config.xml, so the rest of the zip is
								// not scanned.
								break;
							}
						}
					}
				} catch (Exception e) {
					mLog.error("ERROR: " + e.getMessage());
				} finally {
					FileSystemUtils.closeStream(zis);
				}
			}
		} catch (Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		}
		
		return appList;
	}
	
	@Override
	public void onDestroy() {
		
	}
}
