/*
 * Checks whether the server offers a newer launcher app version and, if so, downloads, verifies
 * and installs the biz apps the server lists. execute makes two service calls in order:
 * retrieveLauncherAppInfo records the server version and the forced flag, checkBizAppUpdate
 * compares that version with the stored one, and retrieveBizAppInfo loads the server's biz app
 * list and launcher app into fields. The update itself runs on an AsyncTask thread-pool thread
 * through UpdateBizAppTask. There updateBizApps prunes and diffs the installed apps, downloads
 * each changed one into mDonwloadedFileList, installs them all, then stores the new version.
 * Outcomes are reported through doNextAction, doErrorAction or alert dialogs.
 */
package calsator.client.actionflow.action;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.android.core.R;
import calsator.client.Constants;
import calsator.client.ErrorCode;
import calsator.client.core.Dialog;
import calsator.client.core.CalsaTor;
import calsator.client.core.LoadingDialog;
import calsator.client.core.NetworkDelegate;
import calsator.client.core.db.BizApp;
import calsator.client.core.interfaces.IActionController;
import calsator.client.core.interfaces.LoadingDialogBase;
import calsator.client.core.interfaces.RetryActionBase;
import calsator.client.core.listener.OnUpdateListener;
import calsator.client.core.net.Network;
import calsator.client.domain.BizAppVersion;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.domain.LauncherApp;
import calsator.client.security.crypto.HashCodeGenerator;
import calsator.client.service.BizAppResourceService;
import calsator.client.service.BizAppSecurityService;
import calsator.client.util.DeviceUtils;
import calsator.client.util.ZipUtils;
import calsator.operations.common.domain.DownloadBizAppRequest;
import calsator.operations.common.domain.RetrieveBizAppInfoResponse;
import calsator.operations.common.domain.RetrieveLauncherAppInfoRequest;
import calsator.operations.common.domain.RetrieveLauncherAppInfoResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateBizAppAction extends RetryActionBase implements IActionController {

    private static final Logger mLog = LoggerFactory.getLogger(UpdateBizAppAction.class);
    /**
     * Version string from the launcher-info service. It is set by retrieveLauncherAppInfo,
     * compared in checkBizAppUpdate, and persisted by updateLauncherAppVersion only after every
     * install has succeeded.
     */
    private String mBizAppVersionFromOp;
    private boolean mIsForcedUpdate;
    /**
     * Holds the server's full list after retrieveBizAppInfo; updateBizApps then replaces it with
     * only the new or changed entries.
     */
    private List<BizAppVersion> mBizAppList;
    /**
     * Maps a biz app id to its downloaded file path. downloadBizApp adds an entry only after the
     * hash check passes, and updateBizApps reads it to install, rename and delete.
     */
    private HashMap<String, String> mDonwloadedFileList = new HashMap<>();
    private LauncherApp mLauncherApp;

    /**
     * Carries a non-OK result code from install so that the catch block in updateBizApps can
     * choose which alert message to show.
     */
    class InstallException extends Exception {

        private int mCode;

        public InstallException(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    public UpdateBizAppAction(Map<String, Object> options) {
        super(options);
    }

    /**
     * If this string resolves to empty, updateBizApps shows no progress dialog and creates no
     * progress listener.
     */
    protected int getUpdateLoadingScreenId() {
        return R.string.updatebizapp_loading;
    }

    @Override
    public void execute() {
        // When biz app security is on, isReceivedHash is reset to "false" first, even if the
        // review-version check below then skips the update.
        if (CalsaTor.get().config().json().getBizAppSecurity().isEnabled()) {
            CalsaTor.get().setPreference("isReceivedHash", "false");
        }

        // In review-version mode the whole update is skipped, including the auth token check.
        if (CalsaTor.get().preference("isLauncherReviewVersion", "false").equals("true")) {
            doNextAction(mActivity);
            return;
        }

        if (!hasAuthToken()) {
            doErrorAction(errorMap(ErrorCode.ACTION_NOT_FOUND_AUTHTOKEN));
            return;
        }

        // A null security service is tolerated; watching is only stopped when a service exists.
        if (CalsaTor.get().config().json().getBizAppSecurity().isEnabled()) {
            BizAppSecurityService service = CalsaTor.get().security();

            if (service != null) {
                service.stopWatching();
            }
        }

        Map<String, Object> result = retrieveLauncherAppInfo();

        if (!isNetworkResult(result)) {
            doErrorAction(result);
            return;
        }

        // Example: server "12" against stored "11" proceeds. An equal, lower or unparsable version
        // goes straight to the next action.
        if (!checkBizAppUpdate()) {
            doNextAction(mActivity);
            return;
        }

        result = retrieveBizAppInfo();

        if (!isNetworkResult(result)) {
            doErrorAction(result);
            return;
        }

        // A pending restore ("1") or a forced flag updates without asking; otherwise the user must
        // confirm first.
        if ("1".equals(CalsaTor.get().preference("hsp_restore_app", "0"))) {
            doUpdateBizApps();
        } else if (mIsForcedUpdate) {
            if (mLog.isInfoEnabled()) {
                mLog.info("FORCE UPDATE");
            }

            doUpdateBizApps();
        } else {
            showUpdateConfirm();
        }
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Sends the currently stored version. A null response gives errorMap(""), a server error map
     * is passed through unchanged, and a null payload gives NETWORK_INVALID_RECEIVE_DATA; only
     * success fills the two fields.
     */
    private Map<String, Object> retrieveLauncherAppInfo() {
        CalsaTorMessage message = new CalsaTorMessage();
        String bizAppVersion = getCurrentLauncherAppVersion();
        RetrieveLauncherAppInfoRequest request = new RetrieveLauncherAppInfoRequest();

        request.setLauncherAppVersion(bizAppVersion);
        message.setPayload(request);

        Network.Builder builder = Network.op().service(Constants.SERVICE_ID_RETRIEVE_LAUNCHER_APP_INFO).retry(Constants.RETRY_COUNT).body(message);

        // The skip-error policy turns off the builder's error handling and all retries for this
        // call.
        if (isSkipErrorPolicy()) {
            builder.errorHandling(false).retry(0);
        }

        message = NetworkDelegate.get().net(mActivity).post(builder.build(), new TypeReference<CalsaTorMessage<RetrieveLauncherAppInfoResponse>>() {
        });

        if (message == null) {
            return errorMap("");
        }

        if (message.getError() != null) {
            return message.getError();
        }

        RetrieveLauncherAppInfoResponse responseData =
                (RetrieveLauncherAppInfoResponse) message.getPayload();

        if (responseData == null) {
            mLog.error("ERROR: responseData == null");
            return errorMap(ErrorCode.NETWORK_INVALID_RECEIVE_DATA);
        }

        mBizAppVersionFromOp = responseData.getLauncherAppVersion();
        mIsForcedUpdate = responseData.getForcedUpdate() == 1;

        return successMap();
    }

    /**
     * The stored "launcherAppVersion" preference wins; the pre-config value, turned into a string
     * by concatenation, is only the default.
     */
    private String getCurrentLauncherAppVersion() {
        String version = CalsaTor.get().preConfig().json().getLauncherAppVersion() + "";
        return CalsaTor.get().preference("launcherAppVersion", version);
    }

    private boolean checkBizAppUpdate() {
        String currentVersion = getCurrentLauncherAppVersion();

        if (mLog.isInfoEnabled()) {
            mLog.info("current get version : " + currentVersion +
                      ", operation get version : " + mBizAppVersionFromOp);
        }

        // Parse failures, for example a null or non-numeric server version, are logged and treated
        // as no update.
        try {
            if (Integer.parseInt(mBizAppVersionFromOp) > Integer.parseInt(currentVersion)) {
                return true;
            }
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }

        return false;
    }

    private Map<String, Object> retrieveBizAppInfo() {
        CalsaTorMessage message = new CalsaTorMessage();

        Network.Builder builder = Network.op().service(Constants.SERVICE_ID_RETRIEVE_BIZ_APP_INFO).retry(Constants.RETRY_COUNT).body(message);

        if (isSkipErrorPolicy()) {
            builder.errorHandling(false).retry(0);
        }

        message = NetworkDelegate.get().net(mActivity).post(builder.build(), new TypeReference<CalsaTorMessage<RetrieveBizAppInfoResponse>>() {
        });

        if (message == null) {
            return errorMap("");
        }

        if (message.getError() != null) {
            String errorCode = (String) message.getError().get("code");

            // E41009 shows an alert and finishes, then returns an empty-code error map, which
            // execute passes to doErrorAction.
            if ("E41009".equals(errorCode)) {
                alertAndFinish(R.string.server_no_launcherbizapp, errorCode);

                return errorMap("");
            }

            return message.getError();
        }

        RetrieveBizAppInfoResponse responseData =
                (RetrieveBizAppInfoResponse) message.getPayload();

        if (responseData == null) {
            mLog.error("ERROR: responseData == null");
            return errorMap(ErrorCode.NETWORK_INVALID_RECEIVE_DATA);
        }

        mLauncherApp = responseData.getLauncherApp();
        mBizAppList = responseData.getBizAppVersions();

        return successMap();
    }

    /**
     * Hides the loading screen, then runs updateBizApps on a background thread rather than the
     * calling one.
     */
    private void doUpdateBizApps() {
        hideLoadingScreen();

        UpdateBizAppTask.newInstance(this);
    }

    private void showUpdateConfirm() {
        loading().hide();

        confirm(Dialog.builder()
                      .title(R.string.updatebizapp_update)
                      .message(R.string.updatebizapp_common_update)
                      .positiveText(R.string.button_update)
                      .listener((which, dialog) -> {
                          // which == 1 is taken as the update choice; any other value skips to the
                          // next action without updating.
                          if (which != 1) {
                              doNextAction(mActivity);
                          } else {
                              doUpdateBizApps();
                          }
                      }));
    }

    /**
     * Linear search by id; despite the name, it returns the matching BizApp or null.
     */
    private BizApp isInstalledApp(List<BizApp> installedApps, String bizAppId) {
        for (BizApp installedApp : installedApps) {
            if (installedApp.bizappId.equals(bizAppId)) {
                return installedApp;
            }
        }

        return null;
    }

    /**
     * Installed apps whose id the server no longer lists are deleted right away, before any
     * download, and dropped from the local list. Each server app that is not installed, or whose
     * version string differs, is then returned. Example: server A(1), B(2) and installed A(1),
     * C(1) gives C deleted and a result of [B].
     */
    private List<BizAppVersion> createAndUpdateBizAppList() {
        List<BizAppVersion> updateApps = new ArrayList<BizAppVersion>();
        List<String> serverBizApps = new ArrayList<String>();
        List<BizApp> installedBizApps = CalsaTor.get().resource().bizAppList();

        for (BizAppVersion app : mBizAppList) {
            serverBizApps.add(app.getBizAppId());
        }

        Iterator<BizApp> iter = installedBizApps.iterator();

        while (iter.hasNext()) {
            BizApp installedApp = iter.next();

            if (!serverBizApps.contains(installedApp.bizappId)) {
                if (mLog.isInfoEnabled()) {
                    mLog.info("REMOVE BIZAPP : " + installedApp.bizappId);
                }

                CalsaTor.get().resource().deleteBizApp(installedApp);

                iter.remove();
            }
        }

        for (BizAppVersion serverApp : mBizAppList) {
            String serverAppId = serverApp.getBizAppId();
            BizApp installedApp = isInstalledApp(installedBizApps, serverAppId);

            if (installedApp == null) {
                if (mLog.isInfoEnabled()) {
                    mLog.info("NEW APP : " + serverAppId);
                }

                updateApps.add(serverApp);
                continue;
            }

            // Plain string inequality, so any difference, including a lower server version,
            // triggers a download.
            if (!installedApp.version.equals(serverApp.getVersion())) {
                if (mLog.isInfoEnabled()) {
                    mLog.info("UPDATE APP : " + serverAppId + "(CURRENT : " + installedApp.version + ", NEW : " + serverApp.getVersion() + ")");
                }

                updateApps.add(serverApp);
            }
        }

        return updateApps;
    }

    /**
     * Runs on the AsyncTask thread. It works out the delta and its total size, checks storage,
     * downloads everything, and only then installs.
     */
    private void updateBizApps() {
        long totalSize = 0;

        mBizAppList = createAndUpdateBizAppList();

        for (BizAppVersion bizApp : mBizAppList) {
            totalSize += bizApp.getFileSize();
        }

        // Requires 2.5 times the total download size free; for example, 40 MB of files needs 100
        // MB available.
        if (!DeviceUtils.isAvailableStorage((long) (totalSize * 2.5))) {
            alertAndFinish(R.string.network_no_storage, "E23002");

            return;
        }

        String message = mActivity.getString(getUpdateLoadingScreenId());
        LoadingDialogBase progressDlg = null;

        if (!TextUtils.isEmpty(message)) {
            progressDlg = loading();
            // The dialog maximum is the total byte count, so progress spans all files rather than
            // resetting for each one.
            progressDlg.show(LoadingDialog.builder().max(totalSize)
                                          .horizontal()
                                          .numberFormat(true)
                                          .message(message)
                                          .type(LoadingDialog.TYPE_UPDATE_BIZAPP)
                                          .build());
        }

        if (mLog.isDebugEnabled()) {
            mLog.debug("BIZAPP TOTAL SIZE : " + totalSize);
        }

        BizAppUpdateProgressListener progressListener = null;

        if (progressDlg != null) {
            progressListener = new BizAppUpdateProgressListener(progressDlg);
        }

        boolean isSuccess = false;
        BizAppResourceService bizAppService = CalsaTor.get().resource();

        try {
            // All files are downloaded before any is installed, and the first failure stops the
            // loop. "true" is the success sentinel; any other string, including "" for a null
            // response, becomes a NetworkErrorException.
            for (BizAppVersion bizApp : mBizAppList) {
                String errorCode = downloadBizApp(bizApp, progressListener);

                if (!errorCode.equals("true")) {
                    throw new NetworkErrorException(errorCode);
                }

                // Adds the finished file's size to the listener's offset so the next file's
                // progress continues from the bytes already counted.
                if (progressListener != null) {
                    progressListener.nextFile(bizApp.getFileSize());
                }
            }

            // Iterates HashMap keys, so install order is not defined. Each zip is checked before
            // its install.
            for (String bizAppId : mDonwloadedFileList.keySet()) {
                if (!ZipUtils.isAvailable(mDonwloadedFileList.get(bizAppId))) {
                    throw new ZipException();
                }

                int installResult = bizAppService.install(mActivity, bizAppId, mDonwloadedFileList.get(bizAppId));

                if (installResult != BizAppResourceService.INSTALL_OK) {
                    throw new InstallException(installResult);
                }
            }

            // The launcher id and version are saved only after every install has succeeded.
            if (mLauncherApp != null) {
                CalsaTor.get().setLauncherBizAppId(mLauncherApp.getBizAppLauncherId());
            }

            updateLauncherAppVersion();

            isSuccess = true;
        } catch (NetworkErrorException e) {
            mLog.error("ERROR: " + e.getMessage());

            doErrorAction(errorMap(ErrorCode.NETWORK_INVALID_RECEIVE_DATA));
        } catch (InstallException e) {
            mLog.error("ERROR: " + e.getMessage());

            // Install, zip and other failures reset the apps and end the process with an alert. A
            // network failure only reports an error action, without resetting.
            bizAppService.resetApps();

            if (e.getCode() == BizAppResourceService.INSTALL_NOT_FOUND_ERR) {
                alertAndProcessKill(R.string.updatebizapp_invalid_error, "E23002");
            } else if (e.getCode() == BizAppResourceService.INSTALL_ZIP_ERR) {
                alertAndProcessKill(R.string.updatebizapp_decompressing_error, "E23002");
            } else {
                alertAndProcessKill(R.string.updatebizapp_installing_error, "E23002");
            }
        } catch (ZipException e) {
            mLog.error("ERROR: " + e.getMessage());

            bizAppService.resetApps();

            alertAndProcessKill(R.string.updatebizapp_invalid_error, "E23002");
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());

            bizAppService.resetApps();

            alertAndProcessKill(R.string.updatebizapp_installing_error, "E23002");
        } finally {
            // Runs on success and on failure: each downloaded id is renamed according to
            // isSuccess, then the downloaded files are deleted.
            for (String bizAppId : mDonwloadedFileList.keySet()) {
                bizAppService.renameInstalledDir(isSuccess, bizAppId);
            }

            removeDownloadedFiles();
        }

        if (progressDlg != null) {
            progressDlg.hide();
        }

        // The restore flag is cleared only on success, so it stays set after a failed update.
        if (isSuccess) {
            if ("1".equals(CalsaTor.get().preference("hsp_restore_app", "0"))) {
                CalsaTor.get().setPreference("hsp_restore_app", "0");
            }

            doNextAction(mActivity);
        }
    }

    /**
     * Returns "true" on success, otherwise an error code: "" for no response, the server's code on
     * error, and NETWORK_INVALID_RECEIVE_DATA for a missing payload or path or a hash mismatch.
     */
    private String downloadBizApp(BizAppVersion bizApp, BizAppUpdateProgressListener progressListener) {
        CalsaTorMessage message = new CalsaTorMessage();
        DownloadBizAppRequest requestData = new DownloadBizAppRequest();

        requestData.setBizAppId(bizApp.getBizAppId());
        requestData.setBizAppVersion(bizApp.getVersion());
        message.setPayload(requestData);

        if (progressListener != null) {
            // Sets the content length before the request so the listener reports progress against
            // this file's size.
            progressListener.setContentLength(bizApp.getFileSize());
        }

        Network.Builder builder = Network.op().service(Constants.SERVICE_ID_DOWNLOAD_BIZ_APP).retry(Constants.RETRY_COUNT)
                                         .body(message).downloadListener(progressListener);

        if (isSkipErrorPolicy()) {
            builder.errorHandling(false).retry(0);
        }

        message = NetworkDelegate.get().net(mActivity).post(builder.build(), new TypeReference<CalsaTorMessage<Map>>() {
        });

        if (message == null) {
            return "";
        }

        if (message.getError() != null) {
            return (String) message.getError().get("code");
        }

        Map responseData = (Map) message.getPayload();

        if (responseData == null) {
            mLog.error("ERROR: INVALID PAYLOAD");
            return ErrorCode.NETWORK_INVALID_RECEIVE_DATA;
        }

        String bizAppFile = (String) responseData.get("path");

        if (bizAppFile == null) {
            mLog.error("ERROR: INVALID FILE PATH");
            return ErrorCode.NETWORK_INVALID_RECEIVE_DATA;
        }

        String hashCode = HashCodeGenerator.generateFileHashCode(bizAppFile);

        // The computed hash of the downloaded file must equal the server-supplied hash; only then
        // is the path recorded.
        if (!bizApp.getHashCode().equals(hashCode)) {
            mLog.error("ERROR: INVALID BIZAPP HASH\n" + hashCode + "\n" + bizApp.getHashCode());
            return ErrorCode.NETWORK_INVALID_RECEIVE_DATA;
        }

        mDonwloadedFileList.put(bizApp.getBizAppId(), bizAppFile);

        return "true";
    }

    private void updateLauncherAppVersion() {
        if (mLog.isDebugEnabled()) {
            mLog.debug("UPDATING BIZAPP VERSION : " + mBizAppVersionFromOp);
        }

        CalsaTor.get().setPreference("launcherAppVersion", mBizAppVersionFromOp);
    }

    /**
     * Turns per-file progress into overall progress by adding the sizes of finished files to the
     * current file's bytes. Example: for files of 100 and 50 bytes, 20 bytes into the second file
     * the dialog shows 120 of 150.
     */
    private class BizAppUpdateProgressListener extends OnUpdateListener {

        private LoadingDialogBase mDlg;
        private long mAddedBytes = 0;
        private long mContentLength = 0;

        BizAppUpdateProgressListener(LoadingDialogBase dlg) {
            mDlg = dlg;
        }

        @Override
        public void onProgress(long value, long max, int type) {
            mDlg.setProgress(value + mAddedBytes);
        }

        @Override
        public long getContentLength() {
            return mContentLength;
        }

        void setContentLength(long contentLength) {
            mContentLength = contentLength;
        }

        void nextFile(long fileSize) {
            mAddedBytes += fileSize;
        }
    }

    /**
     * Deletes each recorded file that still exists; the result of delete is not checked.
     */
    private void removeDownloadedFiles() {
        for (String bizAppId : mDonwloadedFileList.keySet()) {
            File downloadedFile = new File(mDonwloadedFileList.get(bizAppId));

            if (downloadedFile.exists()) {
                downloadedFile.delete();
            }
        }
    }

    /**
     * Runs updateBizApps on AsyncTask's shared thread-pool executor. The returned Boolean is
     * always true and nothing in this class reads it.
     */
    static class UpdateBizAppTask extends AsyncTask<Void, Void, Boolean> {

        UpdateBizAppAction mAction;

        static void newInstance(UpdateBizAppAction action) {
            UpdateBizAppTask task = new UpdateBizAppTask(action);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        UpdateBizAppTask(UpdateBizAppAction action) {
            mAction = action;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mAction.updateBizApps();
            return true;
        }
    }
}
