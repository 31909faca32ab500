/*
 * Provides HTTP calls on top of a subclass's request(Network), which returns a String. Each verb
 * method first sets the method on the Network. The typed overloads go through requestInternal,
 * which unmarshals the JSON into the given TypeReference. If that fails, requestInternal either
 * returns an error object built by makeErrorString or shows a finishing alert, depending on
 * network.errorHandling(). download forces a download and reads the saved path from the "path"
 * entry of a CalsaTorMessage payload, the key makeDownloadPathString writes. The other helpers
 * give subclasses file naming, content type checks and error strings. alert, confirm and loading
 * fall back to DialogDelegate for mActivity when no dialog was registered.
 */
package calsator.client.core.interfaces;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import calsator.android.core.R;
import calsator.client.ErrorCode;
import calsator.client.core.Dialog;
import calsator.client.core.DialogDelegate;
import calsator.client.core.CalsaTor;
import calsator.client.core.net.Network;
import calsator.client.core.net.NetworkHeader;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.util.FileSystemUtils;
import calsator.client.util.HttpHeaderUtils;
import calsator.client.util.JsonUtils;
import calsator.client.util.LocaleUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 네트워크 기능을 담당하는 클래스
 *
 */
public abstract class NetworkBase {

    private static final Logger mLog = LoggerFactory.getLogger(NetworkBase.class);

    /**
     * Stays in effect until initTimeout reads a configured value.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    public static final String BODY = "body";
    public static final String DOWNLOAD_PREFIX = "downloaded_";
    public static final String DOWNLOAD_PATH = "path";

    /**
     * Keys inside the "error" object built by makeErrorString; the detail key is written only when
     * a detail is given.
     */
    public static final String ERR_CODE = "code";
    public static final String ERR_MSG = "message";
    public static final String ERR_DETAIL = "detail";

    /**
     * Needed by the makeErrorString overloads that take a string resource id and by
     * showRetryToast, and passed to DialogDelegate when no dialog was registered.
     */
    protected Activity mActivity;
    protected NetworkHeader mNetworkHeader;
    protected int mTimeout = DEFAULT_TIMEOUT;

    /**
     * 네트워크 여러 기능을 사용 하기 위해 위핸 설정
     *
     * @param activity activiy를 설정해야
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }


    /**
     * 필요한 HTTP 헤더를 설정한다.
     *
     * @param header HTTP 헤더
     */
    public void setNetworkHeaders(NetworkHeader header) {
        mNetworkHeader = header;
    }

    /**
     * If the configuration lookup throws at any step, the current value, at first DEFAULT_TIMEOUT,
     * is kept.
     */
    protected void initTimeout() {
        try {
            mTimeout = CalsaTor.get().config().json().getLauncher().getNetworkTimeout();
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }
    }

    /**
     * 지정한 URL 로 Http POST 를 전송합니다.
     *
     * @param network 전송할 Network 객체
     *
     * @return 수신 데이터
     */
    public String post(Network network) {
        network.setMethod(Network.Method.POST);
        return request(network);
    }

    /**
     * With a raw TypeReference, T is unchecked: the result is cast to whatever type the caller
     * assigns it to.
     */
    public <T> T post(Network network, TypeReference typeRef) {
        network.setMethod(Network.Method.POST);
        return requestInternal(network, typeRef);
    }


    /**
     * 지정한 URL 로 Http GET 을 전송합니다.
     *
     * @param network 전송할 Network 객체
     * @return 수신 데이터
     */
    public String get(Network network) {
        network.setMethod(Network.Method.GET);
        return request(network);
    }

    public <T> T get(Network network, TypeReference typeRef) {
        network.setMethod(Network.Method.GET);
        return requestInternal(network, typeRef);
    }

    /**
     * 지정한 URL 로 Http DELETE 을 전송합니다.
     *
     * @param network 전송할 Network 객체
     * @return 수신 데이터
     */
    public String delete(Network network) {
        network.setMethod(Network.Method.DELETE);
        return request(network);
    }

    public <T> T delete(Network network, TypeReference typeRef) {
        network.setMethod(Network.Method.DELETE);
        return requestInternal(network, typeRef);
    }

    public String put(Network network) {
        network.setMethod(Network.Method.PUT);
        return request(network);
    }

    public <T> T put(Network network, TypeReference typeRef) {
        network.setMethod(Network.Method.PUT);
        return requestInternal(network, typeRef);
    }

    private <T> T requestInternal(Network network, TypeReference typeRef) {
        // Both stay null unless a catch below runs, so the error branch is reached only after an
        // exception.
        String errCode = null;
        String errMessage = null;

        try {
            String response = request(network);
            if (response == null) {
                // A null from request is passed through as null and is not treated as an error.
                return null;
            }

            return JsonUtils.unmarshal(response, typeRef);
        } catch (ClassCastException e) {
            mLog.error("ERROR: " + e.getMessage());

            errCode = ErrorCode.NETWORK_INVALID_REQUEST_TYPE;
            errMessage = e.getMessage();
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());

            errCode = ErrorCode.NETWORK_UNKNOWN_ERROR;
            errMessage = e.getMessage();
        }

        if (!TextUtils.isEmpty(errCode)) {
            // Without error handling, the caller receives the error JSON unmarshalled into the
            // requested type, so it can read the code and message; if that unmarshal also fails,
            // null is returned. With error handling, an alert built with finish() shows the
            // message followed by the code in parentheses, and null is returned.
            if (!network.errorHandling()) {
                try {
                    String errorString = makeErrorString(errCode, errMessage);
                    return JsonUtils.unmarshal(errorString, typeRef);
                } catch (Exception e) {
                    mLog.error("ERROR: " + e.getMessage());
                }
            } else {
                alert().show(Dialog.builder().finish().error(errMessage + " (" + errCode + ")").build());
            }
        }
        return null;
    }

    /**
     * 지정한 URL 의 파일을 다운로드 합니다.
     *
     * @param network 전송할 Network 객체
     * @return 실제 저장 경로 full path
     */
    public String download(Network network) {
        network.setMethod(Network.Method.GET);
        // The forced flag makes isFileDownload treat the response as a file whatever its content
        // type.
        network.forceDownload(true);

        String path = null;
        try {
            // A payload holding a string under "path" returns that string. A null message or a
            // payload without the key gives null. A missing payload or a non-string value throws,
            // is caught here and also gives null.
            CalsaTorMessage message = requestInternal(network, new TypeReference<CalsaTorMessage<Map>>() {});
            if (message != null) {
                Map payload = (Map) message.getPayload();
                path = (String) payload.get(DOWNLOAD_PATH);
                if (mLog.isDebugEnabled()) {
                    mLog.debug("DOWNLOAD PATH : " + path);
                }
            }
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }
        return path;
    }

    protected String tempPath() {
        return CalsaTor.get().resource().tempPath();
    }

    protected String downloadPath() {
        return CalsaTor.get().resource().downloadPath();
    }

    /**
     * Subclasses perform the call described by network here; the public verb methods set its
     * method beforehand.
     */
    abstract public String request(Network network);

    protected String getFileName(Response response) {
        String contentDisposition = response.header("Content-Disposition");

        try {
            // Uniqueness is checked in the temp directory, so the returned name is free there but
            // not necessarily in downloadPath().
            String directory = tempPath();
            String fileName = HttpHeaderUtils.retrieveFilenameFromContentDisposition(contentDisposition);
            if (TextUtils.isEmpty(fileName)) {
                // Throwing jumps to the catch below, which builds a generated name instead; any
                // other failure in this block does the same.
                throw new NullPointerException();
            }

            // Keeps only the last path segment of the header name, dropping any directories. "."
            // and ".." are refused because they name directories.
            fileName = new File(fileName).getName();
            if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
                throw new NullPointerException();
            }

            FileSystemUtils.PathInfo info = new FileSystemUtils.PathInfo(fileName);
            String name = fileName;
            boolean found = false;
            // Tries the header name first, then info.fileName(1).info.extension, (2) and so on,
            // until no file with that name exists in the directory; the loop has no upper bound.
            for (int i = 0; !found; i++) {
                if (i != 0) {
                    // a name without an extension gets only the number: README, README(1)
                    fileName = info.extension == null ? String.format(LocaleUtils.getLocale(), "%s(%d)", name, i)
                            : String.format(LocaleUtils.getLocale(), "%s(%d).%s", info.fileName, i, info.extension);
                }

                if (!new File(directory, fileName).exists()) {
                    found = true;
                }
            }

            return fileName;
        } catch (Exception e) {
            if (mLog.isDebugEnabled()) {
                mLog.debug("ERROR: NOT FOUND Content-Disposition " + e.getMessage());
            }

            // The generated name is DOWNLOAD_PREFIX plus the current time in milliseconds. The
            // extension comes from the MIME type, or from the request URL when the MIME type
            // yields none. If neither yields one, or no content type is given, the name has no
            // extension.
            MediaType mediaType = response.body().contentType();
            String contentType = mediaType == null ? null : mediaType.toString();

            String fileName = DOWNLOAD_PREFIX + System.currentTimeMillis();

            if (TextUtils.isEmpty(contentType)) {
                return fileName;
            }

            String extension = FileSystemUtils.getFileExtensionFromMimeType(contentType);
            if (!TextUtils.isEmpty(extension)) {
                fileName += "." + extension;
            } else {
                try {
                    // Uses the URL of the request that the network response answered. A response
                    // without a network response makes this throw, which is logged, and the name
                    // stays without an extension.
                    String url = response.networkResponse().request().url().toString();
                    extension = FileSystemUtils.getFileExtension(url);
                    if (!TextUtils.isEmpty(extension)) {
                        fileName += "." + extension;
                    }
                } catch (Exception ex) {
                    mLog.error("ERROR: " + ex.getMessage());
                }
            }

            return fileName;
        }
    }

    /**
     * contentType must not be null unless the download is forced. The match is by prefix and is
     * case-sensitive: "application/json; charset=utf-8" gives false and "image/png" gives true.
     */
    protected boolean isFileDownload(String contentType, Network network) {
        if (network.forceDownload()) {
            return true;
        }

        if (contentType.startsWith("application/json") ||
                contentType.startsWith("text/html") ||
                contentType.startsWith("text/xml") ||
                contentType.startsWith("application/xml")) {
            return false;
        }

        return true;
    }

    /**
     * Stores the path under DOWNLOAD_PATH, the key download() reads back from the payload.
     */
    protected String makeDownloadPathString(String fullPath) throws JsonProcessingException {
        CalsaTorMessage message = new CalsaTorMessage();

        Map<String, String> payload = new HashMap<>();
        payload.put(DOWNLOAD_PATH, fullPath);

        message.setPayload(payload);

        return JsonUtils.toString(message);
    }

    protected String makeErrorString(String code, String message) {
        return makeErrorString(code, message, null);
    }

    protected String makeErrorString(String code, int messageId) {
        return makeErrorString(code, messageId, null);
    }

    protected String makeErrorString(String code, int messageId, String detail) {
        return makeErrorString(code, mActivity.getString(messageId), detail);
    }

    /**
     * Example: code X, message Timeout and no detail give
     * {"error":{"code":"X","message":"Timeout"}}. If building throws, the partly filled object is
     * returned, possibly just {}.
     */
    protected String makeErrorString(String code, String message, String detail) {
        JSONObject obj = new JSONObject();
        try {
            JSONObject errObj = new JSONObject();
            errObj.put(ERR_CODE, code);
            errObj.put(ERR_MSG, message);
            if (!TextUtils.isEmpty(detail)) {
                errObj.put(ERR_DETAIL, detail);
            }
            obj.put("error", errObj);
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }

        return obj.toString();
    }

    /**
     * With error handling, the user sees a finishing alert with an exit button and null is
     * returned. Otherwise the caller gets the no-connectivity error JSON to return as the
     * response.
     */
    protected String errorConnectivity(Network network) {
        if (network.errorHandling()) {
            alert().show(Dialog.builder().finish()
                    .error(R.string.network_no_connectivity)
                    .positiveText(R.string.button_exit)
                    .build());
        } else {
            return makeErrorString(ErrorCode.NETWORK_NO_CONNECTIVITY, R.string.network_no_connectivity);
        }

        return null;
    }

    /**
     * Registered dialogs. While one is null, alert(), confirm() and loading() ask DialogDelegate
     * for a dialog bound to mActivity on each call.
     */
    private AlertDialogBase         mAlert;
    private ConfirmDialogBase       mConfirm;

    @Deprecated
    private LoadingDialogBase       mLoading;

    /**
     * 기본 다이얼로그 인터페이스 AlertDialogBase 등록한다.
     *
     * 등록 하지 않는 경우 CalsaTor 에서 알아서 등록한 Alert 다이얼로그 이용한다
     *
     * @param dialog 등록할 다이얼로그
     */
    public void setAlertDialog(AlertDialogBase dialog) {
        mAlert = dialog;
    }

    /**
     * 기본 다이얼로그 인터페이스 ConfirmDialogBase 등록한다.
     *
     * 등록 하지 않는 경우 CalsaTor 에서 알아서 등록한 Confirm 다이얼로그 이용한다
     *
     * @param dialog 등록할 다이얼로그
     */
    public void setConfirmDialog(ConfirmDialogBase dialog) {
        mConfirm = dialog;
    }

    /**
     * 기본 다이얼로그 인터페이스 LoadingDialogBase 등록한다.
     *
     * 등록 하지 않는 경우 CalsaTor 에서 알아서 등록한 Loading 다이얼로그 이용한다
     *
     * @param dialog 등록할 다이얼로그
     */
    @Deprecated
    public void setLoadingDlg(LoadingDialogBase dialog) {
        mLoading = dialog;
    }

    protected AlertDialogBase alert() {
        return mAlert == null ? DialogDelegate.get().alert(mActivity) : mAlert;
    }

    protected ConfirmDialogBase confirm() {
        return mConfirm == null ? DialogDelegate.get().confirm(mActivity) : mConfirm;
    }

    @Deprecated
    protected LoadingDialogBase loading() {
        return mLoading == null ? DialogDelegate.get().loading(mActivity) : mLoading;
    }

    /**
     * 토스트 창에 타임아웃 발생 메시지를 보여준다.
     */
    protected void showRetryToast() {
        // Toasts must be shown on a thread with a looper, so posting to the UI thread lets callers
        // on worker threads use this method; mActivity must be set.
        String message = String.format("%s\n%s",
                mActivity.getString(R.string.network_timeout_exceed),
                mActivity.getString(R.string.action_retry_toast));

        mActivity.runOnUiThread(() -> {
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        });
    }
}
