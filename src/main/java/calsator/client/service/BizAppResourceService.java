/*
 * Manages where BizApp files live on disk and the BizApp records in the database. At start it
 * picks a base directory, either the app's external files directory or a launcher-specific folder
 * in the data directory, then creates the www, downloads and bizapp_tmp subdirectories under it.
 * Installation is two steps: install or installFromRaw unzips into a dot-prefixed staging folder
 * under www and checks it, then renameInstalledDir either discards the staged folder or moves it
 * to a folder named by its config.xml and records it in the database. setContext must precede
 * afterInitialization, which fills the path fields every later method relies on. Preferences go
 * through CalsaTor, and the database through the DbHelper singleton.
 */
package calsator.client.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import calsator.android.core.R;
import calsator.client.core.Dialog;
import calsator.client.core.DialogDelegate;
import calsator.client.core.CalsaTor;
import calsator.client.core.db.BizApp;
import calsator.client.core.db.DbHelper;
import calsator.client.core.interfaces.IContextAware;
import calsator.client.core.interfaces.IService;
import calsator.client.util.FileSystemUtils;
import calsator.client.util.PackageUtils;
import calsator.client.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class BizAppResourceService implements IService, IContextAware {
	private static final Logger mLog = LoggerFactory.getLogger(BizAppResourceService.class);

	private static final String CALSATOR = "calsator";
	private static final String RESOURCE_DIR = "www";
	private static final String DOWNLOADS_DIR = "downloads";
	private static final String BIZAPP_TMP_DIR = "bizapp_tmp";
	private static final String NOMEDIA = ".nomedia";
	private static final String JSDEV_CFGFILE = "jsdev.json";

	private Context mContext;

	private String mLauncherAppId;
	private String mResourcePath;
	private String mDownloadsPath;
	private String mBizAppTmpPath;

	/**
	 * Result codes of the install methods, where only success is positive.
	 */
	public static final int INSTALL_OK = 1;
	public static final int INSTALL_UNKNOWN_ERR = -1;
	public static final int INSTALL_NOT_FOUND_ERR = -2;
	public static final int INSTALL_ZIP_ERR = -3;

	public BizAppResourceService() {
	}

	@Override
	public boolean afterInitialization() {
		DbHelper.get().dao();
		// The launcher id is read before prepareResourceStorage because the internal base path
		// includes it.
		mLauncherAppId = CalsaTor.get().preConfig().json().getLauncherAppId();
		try {
			prepareResourceStorage();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// On failure the path fields may stay null.
			return false;
		}
	}

	@Override
	public void onDestroy() {
		DbHelper.get().close();
	}

	private String sdPath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	public String jsDevPath() {
		// Built on the top-level external storage root, not the app-specific directory, giving
		// "<root>/calsator/".
		return String.format("%s/%s/", sdPath(), CALSATOR);
	}

	public String jsDevCfgFile() {
		return String.format("%s/%s/%s", sdPath(), CALSATOR, JSDEV_CFGFILE);
	}

	/**
	 * Uses the app-specific external files directory when external storage is mounted, otherwise
	 * the internal files directory. If the reported storage root differs from the EXTERNAL_STORAGE
	 * variable, that root prefix is swapped. For example, with root "/storage/emulated/0" and
	 * EXTERNAL_STORAGE "/sdcard", ".../Android/data/pkg/files" becomes
	 * "/sdcard/Android/data/pkg/files".
	 */
	public String externalPath() {
		String ret;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			ret = mContext.getExternalFilesDir(null).getAbsolutePath();
		} else {
			ret = mContext.getFilesDir().getAbsolutePath();
		}

		// Map the path onto EXTERNAL_STORAGE when it differs from the reported storage directory
		if (!Environment.getExternalStorageDirectory().toString().equals(System.getenv("EXTERNAL_STORAGE"))) {
			ret = ret.replace(
					Environment.getExternalStorageDirectory().toString(),
					System.getenv("EXTERNAL_STORAGE"));
		}
		return ret;
	}
	/** @deprecated Use externalPath(). */
	@Deprecated
	public String getExternalStorageDirectory() {
		return externalPath();
	}

	public String resourcePath() {
		return mResourcePath;
	}
	/** @deprecated Use resourcePath(). */
	@Deprecated
	public String getResourcePath() {
		return mResourcePath;
	}

	public String downloadPath() {
		return mDownloadsPath;
	}
	/** @deprecated Use downloadPath(). */
	@Deprecated
	public String getDownloadDirectory() {
		return mDownloadsPath;
	}

	public String tempPath() {
		return mBizAppTmpPath;
	}
	/** @deprecated Use tempPath(). */
	@Deprecated
	public String getBizAppTmpDirectory() {
		return mBizAppTmpPath;
	}

	@Override
	public void setContext(Context context) {
		mContext = context;
	}

	public String determineBizAppUrl(String bizAppId) {
		if (bizAppId.startsWith("http")) {
			return bizAppId;
		} else {
			try {
				BizApp bizApp = bizApp(bizAppId);
				String entryPage = bizApp.url;
				return "file://" + mResourcePath + File.separator + bizAppId + File.separator + entryPage;
			} catch (Exception e) {
				mLog.error("ERROR: " + e.getMessage());
				return null;
			}
		}
	}

	/**
	 * When the "hsp_changed_storage" preference is "1", the old location is wiped first. That
	 * means the three subdirectories under the base path not currently selected, the database
	 * records, and the reset preferences. The flag is then cleared so this happens once. After
	 * that the current base path is chosen, and the directories and the .nomedia marker are
	 * created.
	 */
	private void prepareResourceStorage() throws IOException {
		boolean useExternal = CalsaTor.get().config().json().getLauncher().getAndroid().isUseExternalStorage();
		if (CalsaTor.get().preference("hsp_changed_storage", "0").equals("1")) {
			if (mLog.isInfoEnabled()) mLog.info("==========\nCHANGED STORAGE\n==========\n");
			File deleteDir;
			String basePath;
			// The choice is inverted on purpose: with internal storage now selected, the old data
			// sits under externalPath(), and the reverse also holds.
			if (!useExternal) {
				basePath = externalPath();
			} else {
				basePath = PackageUtils.getDataDir(mContext) + File.separator + CALSATOR + File.separator + mLauncherAppId;
			}
			deleteDir = new File(basePath, RESOURCE_DIR);
			FileSystemUtils.deleteDirectory(deleteDir);
			deleteDir = new File(basePath, DOWNLOADS_DIR);
			FileSystemUtils.deleteDirectory(deleteDir);
			deleteDir = new File(basePath, BIZAPP_TMP_DIR);
			FileSystemUtils.deleteDirectory(deleteDir);
			resetApps();
			CalsaTor.get().setPreference("hsp_changed_storage", "0");
		}
		String basePath;
		if (useExternal) {
			basePath = externalPath();
		} else {
			basePath = PackageUtils.getDataDir(mContext) + File.separator + CALSATOR + File.separator + mLauncherAppId;
			// With internal storage, any external bizapp_tmp folder left from external use is
			// passed to renameDeleteDirectory. externalTempPath() creates that folder first.
			FileSystemUtils.renameDeleteDirectory(new File(externalTempPath()));
		}
		mResourcePath = basePath + File.separator + RESOURCE_DIR;
		mDownloadsPath = basePath + File.separator + DOWNLOADS_DIR;
		mBizAppTmpPath = basePath + File.separator + BIZAPP_TMP_DIR;
		String nomedia = basePath + File.separator + NOMEDIA;

		FileSystemUtils.makeDirectory(mResourcePath);
		FileSystemUtils.makeDirectory(mDownloadsPath);
		FileSystemUtils.renameDeleteDirectory(new File(mBizAppTmpPath)); // to clean safely
		// Recreated right after clearing, so staging always starts empty.
		FileSystemUtils.makeDirectory(mBizAppTmpPath);
		// Android's media scanner skips directories containing a .nomedia file.
		FileSystemUtils.makeFile(nomedia);
	}

	public String externalTempPath() {
		// Creates the directory on every call, not only on first use.
		String bizAppTmpPath = externalPath() + File.separator + BIZAPP_TMP_DIR;
		FileSystemUtils.makeDirectory(bizAppTmpPath);
		return bizAppTmpPath;
	}
	/** @deprecated Use externalTempPath(). */
	@Deprecated
	public String getExternalBizAppTmpDirectory() {
		return externalTempPath();
	}

	/** Installs a BizApp.
	 * @param context Used to access resources.
	 * @param bizAppId BizApp ID to install.
	 * @param zipPath Path of the BizApp zip file.
	 */
	public int install(Context context, String bizAppId, String zipPath) {
		// FileNotFoundException maps to INSTALL_NOT_FOUND_ERR and any other exception to
		// INSTALL_UNKNOWN_ERR. The stream is closed in finally whichever path is taken.
		int ret;
		FileInputStream inputStream = null;
		try {
			final File zip = new File(zipPath);
			inputStream = new FileInputStream(zip);
			ret = installBizApp(bizAppId, inputStream);
		} catch (FileNotFoundException fnfe) {
			mLog.error("ERROR: " + fnfe.getMessage());
			ret = INSTALL_NOT_FOUND_ERR;
		} catch (Exception e0) {
			mLog.error("ERROR: " + e0.getMessage());
			ret = INSTALL_UNKNOWN_ERR;
		} finally {
			closeStream(inputStream);
		}
		return ret;
	}

	/** Installs a BizApp from a raw file.
	 * @param context Used to access resources.
	 * @param bizAppId BizApp ID to install.
	 * @param zipRawResId Resource ID of the BizApp zip file.
	 */
	public int installFromRaw(Context context, String bizAppId, int zipRawResId) {
		// A resource id of 0 is rejected up front. A nonzero id that doesn't exist makes
		// openRawResource throw Resources.NotFoundException to the caller.
		if (zipRawResId == 0) {
			mLog.error("ERROR: bizAppId == null or length == 0");
			return BizAppResourceService.INSTALL_UNKNOWN_ERR;
		}
		Resources res = context.getResources();
		final InputStream inputStream = res.openRawResource(zipRawResId);
		int ret = installBizApp(bizAppId, inputStream);
		closeStream(inputStream);
		return ret;
	}

	/**
	 * Unzips into "<www>/.<id>", lifts an inner "<id>" folder if the archive has one, then
	 * requires config.xml and WebContent at the staging root. For id "sales", staging is
	 * "<www>/.sales" and destination is "<www>/sales". Success leaves the staged folder for
	 * renameInstalledDir and does not touch the destination. Any failure records the destination
	 * and the "<id>.zip" name in preferences.
	 */
	private int installBizApp(String bizAppId, InputStream inputStream) {
		if (TextUtils.isEmpty(bizAppId)) {
			mLog.error("ERROR: bizAppId == null or length == 0");
			return INSTALL_NOT_FOUND_ERR;
		}

		if (inputStream == null) {
			mLog.error("ERROR: inputStream == null");
			return INSTALL_NOT_FOUND_ERR;
		}

		String destination = resourcePath() + File.separator + bizAppId;
		String unzipDirName = "." + bizAppId;

		String unzipDir = resourcePath() + File.separator + unzipDirName;
		File tmpDir = new File(unzipDir);
		// Any staging folder from a previous attempt is cleared before unzipping.
		FileSystemUtils.renameDeleteDirectory(tmpDir);
		FileSystemUtils.makeDirectory(tmpDir);

		try {
			ZipUtils.unzip(inputStream, tmpDir, false);
			moveInternalFiles(unzipDir, bizAppId);

			if (!new File(tmpDir, "config.xml").exists()) {
				mLog.error("ERROR: File Not Found config.xml");
				// A missing file is signalled by an exception whose message is the NOT_FOUND code.
				// The generic catch compares that message to return INSTALL_NOT_FOUND_ERR, and any
				// other message gives INSTALL_UNKNOWN_ERR.
				throw new Exception(String.valueOf(INSTALL_NOT_FOUND_ERR));
			}

			if (!new File(tmpDir, "WebContent").exists()) {
				mLog.error("ERROR: Dir Not Found WebContents");
				throw new Exception(String.valueOf(INSTALL_NOT_FOUND_ERR));
			}
			return INSTALL_OK;
		} catch (ZipException ze) {
			mLog.error("ERROR: " + ze.getMessage());
			CalsaTor.get().setPreference("BizAppInstallFail_targetDirectory", destination);
			CalsaTor.get().setPreference("BizAppInstallFail_sourceFile", bizAppId + ".zip");
			return INSTALL_ZIP_ERR;
		} catch (Exception e) {
			mLog.error("ERROR: " + e.getMessage());
			CalsaTor.get().setPreference("BizAppInstallFail_targetDirectory", destination);
			CalsaTor.get().setPreference("BizAppInstallFail_sourceFile", bizAppId + ".zip");
			if (String.valueOf(INSTALL_NOT_FOUND_ERR).equals(e.getMessage())) {
				return INSTALL_NOT_FOUND_ERR;
			} else {
				return INSTALL_UNKNOWN_ERR;
			}
		}
	}

	private void closeStream(final InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				mLog.error("ERROR: " + e.getMessage());
			}
		}
	}

	/**
	 * Only config.xml and WebContent are lifted from unzipDir/name. Anything else in that folder is
	 * deleted with it.
	 */
	private void moveInternalFiles(String unzipDir, String name) {
		// Handles archives whose content is wrapped in a folder named after the id. Without that
		// folder, the files stay where unzip put them.
		File folder = new File(unzipDir, name);

		if (!folder.exists()) {
			return;
		}
		File configXml = new File(folder, "config.xml");
		File webContents = new File(folder, "WebContent");

		configXml.renameTo(new File(unzipDir, "config.xml"));
		webContents.renameTo(new File(unzipDir, "WebContent"));

		FileSystemUtils.deleteDirectory(folder);
	}

	/**
	 * Passing false discards the staged "<www>/.<id>" folder. Passing true names the final folder
	 * from <name> in the staged config.xml, not from bizAppId, so staged ".sales" with
	 * <name>crm</name> ends up at "<www>/crm".
	 */
	public void renameInstalledDir(boolean isFirstInstalled, String bizAppId) {
		String basePath = resourcePath() + File.separator;
		String targetDir = basePath + "." + bizAppId;

		if (!isFirstInstalled) {
			FileSystemUtils.deleteDirectory(new File(targetDir));
			return;
		}

		BizApp newBizApp = parseXml(bizAppId, true);
		if (newBizApp == null) {
			mLog.error("ERROR: XML PARSING");
			return;
		}
		String newPath = basePath + newBizApp.bizappId;
		if (!isInsideResourcePath(new File(newPath))) {
			mLog.error("ERROR: INVALID BIZAPP ID (" + newBizApp.bizappId + ")");
			return;
		}
		// The database record is written before any files are moved.
		addBizApp(newBizApp);

		if (mLog.isInfoEnabled()) mLog.info("ADD(UPDATE) BIZAPP PATH : " + newPath);

		String sourceDirPath = targetDir + File.separator + "WebContent";
		String sourceFilePath = targetDir + File.separator + "config.xml";

		// The existing final folder is cleared first. config.xml is then moved into WebContent,
		// and WebContent becomes the app folder, which is the layout validateBizApps expects.
		FileSystemUtils.renameDeleteDirectory(new File(newPath));

		new File(sourceFilePath).renameTo(new File(sourceDirPath, "config.xml"));
		new File(sourceDirPath).renameTo(new File(newPath));
		FileSystemUtils.renameDeleteDirectory(new File(targetDir)); // if necessary delete some temp dir
	}

	private boolean isInsideResourcePath(File file) {
		try {
			String base = new File(resourcePath()).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Canonical paths resolve ".." and symlinks. Appending the separator excludes the base
			// itself and siblings such as "www2".
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			mLog.error("ERROR: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Each field is the trimmed first text of that element anywhere in the document. A missing
	 * element yields "" under XPath string conversion. Parse errors are logged and a partly filled
	 * BizApp is returned, never null.
	 */
	private BizApp parseXml(String zipName, boolean isDotDirectory) {
		String basePath = resourcePath() + File.separator;
		String dot = isDotDirectory ? "." : "";
		String targetDir = basePath + dot + zipName;
		String configXmlPath = targetDir + "/config.xml";

		BizApp bizApp = new BizApp();

		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			try {
				// External entity expansion is turned off when the parser supports it. If it
				// doesn't, parsing continues with the defaults.
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException pce) {
				// the parser does not support these features
			}
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(new File(configXmlPath));

			bizApp.bizappId = xPath.evaluate("//name/text()", document, XPathConstants.STRING).toString().trim();
			bizApp.type = xPath.evaluate("//type/text()", document, XPathConstants.STRING).toString().trim();
			bizApp.title = xPath.evaluate("//title/text()", document, XPathConstants.STRING).toString().trim();
			bizApp.version = xPath.evaluate("//version/text()", document, XPathConstants.STRING).toString().trim();
			bizApp.securedPath = xPath.evaluate("//securedPath/text()", document, XPathConstants.STRING).toString().trim();
			bizApp.url = xPath.evaluate("//url/text()", document, XPathConstants.STRING).toString().trim();
		} catch (Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		}
		return bizApp;
	}

	/**
	 * Reads the same fields as the file-based overload. The caller owns the stream and must close
	 * it.
	 */
	public BizApp parseXml(InputStream inputStream) {
		BizApp bizApp = new BizApp();

		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			try {
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException pce) {
				// the parser does not support these features
			}
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(inputStream);
			bizApp.bizappId = xPath.evaluate("//name/text()", document, XPathConstants.STRING).toString().trim();
			bizApp.type = xPath.evaluate("//type/text()", document, XPathConstants.STRING).toString().trim();
			bizApp.title = xPath.evaluate("//title/text()", document, XPathConstants.STRING).toString().trim();
			bizApp.version = xPath.evaluate("//version/text()", document, XPathConstants.STRING).toString().trim();
			bizApp.securedPath = xPath.evaluate("//securedPath/text()", document, XPathConstants.STRING).toString().trim();
			bizApp.url = xPath.evaluate("//url/text()", document, XPathConstants.STRING).toString().trim();
		} catch (Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		}
		return bizApp;
	}

	/**
	 * Resets three preferences and deletes every database record, but leaves files on disk. If the
	 * database query fails, only the preferences change.
	 */
	public void resetApps() {
		CalsaTor.get().setPreference("hasBuiltIndBizAppsInstalled", "false");
		CalsaTor.get().setPreference("launcherAppVersion", "0");
		CalsaTor.get().setPreference("hsp_restore_app", "1");

		List<BizApp> list = bizAppList();
		if (list == null) return;
		for (BizApp bizApp : list) {
			deleteBizApp(bizApp);
		}
	}

	/**
	 * For each record, checks that config.xml exists and, when url is set, that the entry page
	 * exists under "<www>/<id>". The first failure resets all apps and shows an alert built with
	 * processKill. An empty list returns true.
	 */
	public boolean validateBizApps(Activity activity) {
		List<BizApp> list = bizAppList();
		File configFile;
		File startFile;
		String baseDir = mResourcePath + File.separator;
		for (BizApp app : list) {
			configFile = new File(baseDir + app.bizappId, "config.xml");
			startFile = null;
			if (!TextUtils.isEmpty(app.url)) {
				startFile = new File(baseDir + app.bizappId, app.url);
			}
			if (!configFile.exists() || (startFile != null && !startFile.exists())) {
				if (!configFile.exists()) {
					mLog.error("ERROR: CAN NOT FIND THE config.xml FILE IN THE " + app.bizappId + " APP DIRECTORY.");
				}
				if (startFile != null && !startFile.exists()) {
					mLog.error("ERROR: CAN NOT FIND THE " + app.url + " FILE IN THE " + app.bizappId + " APP DIRECTORY.");
				}
				resetApps();
				DialogDelegate.get()
						.alert(activity)
						.show(Dialog.builder()
							.title(R.string.button_error)
							.message(R.string.showlauncherbizapp_invalid_bizapp)
							.processKill()
							.build()
						);
				return false;
			}
		}
		return true;
	}

	//-- DB access
	public BizApp bizApp(String bizAppId) {
		try {
			// Returns the first row whose bizapp_id matches, or null when none matches or the
			// query fails.
			return DbHelper.get().dao().queryBuilder().where().eq("bizapp_id", bizAppId).queryForFirst();
		} catch (Exception e) {
			e.printStackTrace();
			mLog.error("ERROR: " + e.getMessage());
		}
		return null;
	}

	public List<BizApp> bizAppList() {
		try {
			return DbHelper.get().dao().queryForAll();
		} catch (Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		}
		return null;
	}

	private void addBizApp(BizApp bizapp) {
		// Locks on the service instance, so the lookup and the write happen together and don't
		// interleave with deleteBizApp.
		synchronized (BizAppResourceService.this) {
			try {
				// setId receives the existing row with the same bizapp_id, or null for a new app,
				// before createOrUpdate writes the record.
				bizapp.setId(bizApp(bizapp.bizappId));
				DbHelper.get().dao().createOrUpdate(bizapp);
			} catch (Exception e) {
				e.printStackTrace();
				mLog.error("ERROR: " + e.getMessage());
			}
		}
	}

	public void deleteBizApp(BizApp bizapp) {
		synchronized (BizAppResourceService.this) {
			try {
				if (mLog.isInfoEnabled()) mLog.info("DELETE BIZAPP : " + bizapp.bizappId);
				DbHelper.get().dao().delete(bizapp);
			} catch (Exception e) {
				e.printStackTrace();
				mLog.error("ERROR: " + e.getMessage());
			}
		}
	}
}
