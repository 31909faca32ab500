/*
 * Runs a blocking HTTP call with OkHttp for a Network request description and returns the response
 * text, the path of a saved download, or an error string. request() first checks connectivity,
 * then takes a wake lock and may show a loading dialog. It rebuilds the client from the
 * requester's TLS protocols and trust manager, builds headers and body for the HTTP method, and
 * executes inside a retry loop. Timeouts and refused connections are retried with a toast, then
 * with a confirm dialog that the calling thread waits on. File responses are streamed to a temp
 * folder and then moved to the download folder.
 */
package calsator.client.core.net.okhttp;

import android.content.DialogInterface;
import android.text.TextUtils;

import calsator.android.core.R;
import calsator.client.Constants;
import calsator.client.ErrorCode;
import calsator.client.core.Dialog;
import calsator.client.core.LoadingDialog;
import calsator.client.core.interfaces.NetworkBase;
import calsator.client.core.listener.OnResultListener;
import calsator.client.core.listener.OnUpdateListener;
import calsator.client.core.net.Network;
import calsator.client.core.net.SocketFactoryProxy;
import calsator.client.core.net.TrustManagerProxy;
import calsator.client.core.net.okhttp.interceptors.CompressInterceptor;
import calsator.client.core.net.okhttp.interceptors.EncryptionInterceptor;
import calsator.client.core.net.okhttp.interceptors.HeaderInterceptor;
import calsator.client.core.net.okhttp.interceptors.LogInterceptor;
import calsator.client.core.net.okhttp.interceptors.OperationLoginInterceptor;
import calsator.client.util.DeviceUtils;
import calsator.client.util.FileSystemUtils;
import calsator.client.util.NetUtils;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkOkHttp extends NetworkBase {

    private static final Logger mLog = LoggerFactory.getLogger(NetworkOkHttp.class);

    /**
     * Replaced on every request() call, because its builder reads mTimeout and the current
     * requester's SSL protocols.
     */
    private OkHttpClient mClient;

    private void initHttpClient(Network requester) {
        // Connection retries are off here, so any retry comes only from the attempt loop in
        // request(). Application interceptors run in the order they are added, and
        // CompressInterceptor runs once per network exchange, so it also runs on redirects.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder() //
                .retryOnConnectionFailure(false) //
                .readTimeout(mTimeout, TimeUnit.MILLISECONDS) //
                .connectTimeout(mTimeout, TimeUnit.MILLISECONDS) //
                .followRedirects(true) //
                .followSslRedirects(true) //
                .addInterceptor(new OperationLoginInterceptor(mActivity)) //
                .addInterceptor(new HeaderInterceptor(mNetworkHeader)) //
                .addInterceptor(new LogInterceptor()) //
                .addInterceptor(new EncryptionInterceptor()) //
                .addNetworkInterceptor(new CompressInterceptor()) //
                .cookieJar(new CookieManagerProxy());

        // If building the specs throws, the error is only logged and the builder keeps OkHttp's
        // default connection specs.
        try {
            List<String> sslProtocols = requester.sslProtocols();
            List<ConnectionSpec> connectionSpecs = null;

            if (sslProtocols != null && sslProtocols.size() > 0) {
                connectionSpecs = initConnectionSpec(sslProtocols);
            }

            if (connectionSpecs != null && connectionSpecs.size() > 0) {
                httpClientBuilder.connectionSpecs(connectionSpecs);
            }
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }

        // A null factory or an exception leaves the platform's default SSL setup in place, so the
        // client can still be built.
        try {
            X509TrustManager trustMgr = TrustManagerProxy.newInstance(mActivity);
            SSLSocketFactory socketFactory = SocketFactoryProxy.newInstance(trustMgr);
            if (socketFactory != null) {
                httpClientBuilder.sslSocketFactory(socketFactory, trustMgr);
            }
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }

        mClient = httpClientBuilder.build();
    }

    /**
     * Builds one spec per protocol name, each limited to the three AES-128-GCM suites; for example
     * ["TLSv1.2", "TLSv1.3"] gives two TLS specs plus the cleartext one.
     */
    private List<ConnectionSpec> initConnectionSpec(List<String> sslProtocols) {
        List<ConnectionSpec> connectionSpecs = new ArrayList<>();
        for (String protocol : sslProtocols) {
            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS) //
                    .tlsVersions(protocol) //
                    .cipherSuites( //
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, //
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, //
                            CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 //
                    ) //
                    .build();
            connectionSpecs.add(spec);
        }
        // Appended last so plain http URLs still have a usable spec once custom specs replace the
        // defaults.
        connectionSpecs.add(ConnectionSpec.CLEARTEXT);
        return connectionSpecs;
    }

    /**
     * Uses addHeader rather than header, so a name repeated in requester.headers() or matching an
     * earlier header is sent twice, not replaced.
     */
    private void initHeaders(Request.Builder requestBuilder, Network requester) {
        String targetName = requester.targetName();
        if (!TextUtils.isEmpty(targetName)) {
            requestBuilder.addHeader(Constants.X_CALSATOR_TARGET, targetName);
        }

        String accept = requester.accept();
        if (!TextUtils.isEmpty(accept)) {
            requestBuilder.addHeader("Accept", accept);
        }

        Map<String, String> additionalHeaders = requester.headers();
        if (additionalHeaders != null) {
            for (String key : additionalHeaders.keySet()) {
                requestBuilder.addHeader(key, additionalHeaders.get(key));
            }
        }
    }

    /**
     * Request.Builder defaults to GET, so any method without a case here is sent as GET with no
     * body.
     */
    private void initBody(Request.Builder requestBuilder, Network requester) {
        RequestBody body;
        MediaType mediaType = MediaType.parse(requester.contentType());
        switch (requester.method()) {
            case GET:
                requestBuilder.get();
                break;

            case POST:
                // A non-empty multipart map takes priority over body(). A null body still sends an
                // empty body, since OkHttp requires one for POST.
                Map<String, Object> multipart = requester.multipartBody();
                if (multipart != null && multipart.size() != 0) {
                    body = initMultipart(requester);
                } else if (requester.body() == null) {
                    body = RequestBody.create(mediaType, "");
                } else {
                    body = RequestBody.create(mediaType, requester.body());
                }
                requestBuilder.post(body);
                break;

            case PUT:
                multipart = requester.multipartBody();
                if (multipart != null && multipart.size() != 0) {
                    body = initMultipart(requester);
                } else if (requester.body() == null) {
                    body = RequestBody.create(mediaType, "");
                } else {
                    body = RequestBody.create(mediaType, requester.body());
                }
                requestBuilder.put(body);
                break;

            case DELETE:
                // DELETE may go out with no body at all, unlike POST and PUT.
                requestBuilder.delete(requester.body() == null ? null : RequestBody.create(mediaType, requester.body()));
                break;
        }
    }

    /**
     * Works in two passes so the total upload size is known before any file part is created.
     * Values that are neither File nor String are ignored.
     */
    private MultipartBody initMultipart(Network requester) {
        Map<String, Object> multipart = requester.multipartBody();
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        long totalSize = 0;
        // The first pass adds String fields and sums the sizes of existing files; for example,
        // files of 1000 and 3000 bytes give totalSize 4000. Missing files are logged and left out
        // of the total.
        for (String key : multipart.keySet()) {
            Object val = multipart.get(key);
            if (val instanceof File) {
                File file = (File) multipart.get(key);
                if (!file.exists()) {
                    mLog.error("ERROR: DO NOT FOUND FILE " + file.getAbsolutePath());
                } else {
                    totalSize += file.length();
                }
            } else if (val instanceof String) {
                multipartBuilder.addFormDataPart(key, val.toString());
            }
        }

        // Resets the static progress counters shared by the file parts of this body before those
        // parts are created in the second pass.
        FileRequestBody.setRead(0);
        FileRequestBody.setTotalContentLength(totalSize);

        // The second pass adds only files that still exist, so every String field comes before
        // every file part in the body.
        for (String key : multipart.keySet()) {
            if (multipart.get(key) instanceof File) {
                File file = (File) multipart.get(key);
                if (!file.exists()) {
                    mLog.error("ERROR: DO NOT FOUND FILE " + file.getAbsolutePath());
                } else {
                    multipartBuilder.addFormDataPart(key, file.getName(), FileRequestBody.newInstance(file, requester.uploadListener()));
                }
            }
        }

        return multipartBuilder.build();
    }

    /**
     * Streams the body into a temp file, reporting progress as it goes, then moves the file to the
     * user's folder or the default download folder. It returns the string that
     * makeDownloadPathString builds from the final path.
     */
    private String writeToFile(Response response, Network requester) throws Exception {
        ResponseBody body = response.body();
        OnUpdateListener downloadListener = requester.downloadListener();

        File tempDirectory = new File(tempPath());
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }

        String fileName = getFileName(response);
        File temporaryDownload = new File(tempPath(), fileName);

        BufferedSink sink = Okio.buffer(Okio.sink(temporaryDownload));
        BufferedSource source = body.source();
        long totalReadBytes = 0;
        // OkHttp reports -1 when the length is unknown. A positive length from the listener
        // overrides the header value.
        long fileSize = body.contentLength();

        if (downloadListener != null && downloadListener.getContentLength() > 0) {
            fileSize = downloadListener.getContentLength();
        }

        // The storage check is skipped when the size is unknown. When space is short, the partial
        // file is deleted and the IOException reaches request() as NETWORK_IO_ERROR carrying this
        // message.
        if (fileSize != -1 && !DeviceUtils.isAvailableStorage(fileSize)) {
            Util.closeQuietly(source);
            Util.closeQuietly(sink);
            temporaryDownload.delete();
            throw new IOException(mActivity.getString(R.string.network_no_storage));
        }

        try {
            // Reads at most 8192 bytes per step into the sink's buffer and flushes each chunk to
            // disk, so memory stays bounded.
            for (long readBytes; (readBytes = source.read(sink.buffer(), 8192L)) != -1; ) {
                totalReadBytes += readBytes;
                sink.flush();

                if (downloadListener != null) {
                    // The percentage is computed in long before the int cast; for example 4096 of
                    // 16384 bytes gives 25. It is -1 when the size is unknown or zero.
                    downloadListener.onProgress(totalReadBytes, fileSize, fileSize > 0 ? (int) (100L * totalReadBytes / fileSize) : -1);
                }
            }
        } finally {
            Util.closeQuietly(source);
            Util.closeQuietly(sink);
        }

        try {
            String path;
            if (TextUtils.isEmpty(requester.userDownloadPath())) {
                path = downloadPath();
            } else {
                path = requester.userDownloadPath();
            }

            FileSystemUtils.makeDirectory(path);
            File savedDownload = new File(path, fileName);
            FileSystemUtils.move(temporaryDownload, savedDownload);

            return makeDownloadPathString(savedDownload.getAbsolutePath());
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
            throw new IOException(mActivity.getString(R.string.network_invalid_receive_data));
        }
    }

    @Override
    public String request(Network requester) {
        // Returns before the wake lock and loading dialog are taken, so there is nothing to
        // release on this path.
        if (!NetUtils.isNetworkConnected()) {
            return errorConnectivity(requester);
        }

        DeviceUtils.setWakeLock(mActivity);

        if (requester.showLoadingDlg()) {
            String message = requester.dialogMessage();

            LoadingDialog.Builder loadingBuilder = LoadingDialog.builder();
            if (TextUtils.isEmpty(message)) {
                loadingBuilder.message(R.string.network_load_loading);
            } else {
                loadingBuilder.message(message);
            }
            loading().show(loadingBuilder.build());
        }

        String response = null;
        // retryCount 2 gives 3 attempts, numbered 0 to 2.
        int attempts = requester.retryCount() + 1;

        // initTimeout runs before the client is built, because the builder reads mTimeout.
        initTimeout();
        initHttpClient(requester);

        for (int attemptCount = 0; attemptCount < attempts; attemptCount++) {
            String code = null;
            String message = null;

            try {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(requester.url());

                initHeaders(requestBuilder, requester);
                initBody(requestBuilder, requester);

                Request request = requestBuilder.build();
                Response res = mClient.newCall(request).execute();

                int responseCode = res.code();
                // Redirects are already followed by the client, so only 4xx and 5xx statuses reach
                // this branch. The status becomes the error code, for example 404 becomes "404".
                if (responseCode >= 400) {
                    res.close();
                    throw new NetworkException(responseCode, res.message());
                }

                ResponseBody resBody = res.body();
                String contentType = null;
                if (resBody.contentType() != null) {
                    contentType = resBody.contentType().toString();
                }

                // contentType may be null here. isFileDownload decides between saving to disk and
                // reading the whole body as text.
                if (isFileDownload(contentType, requester)) {
                    response = writeToFile(res, requester);
                } else {
                    response = res.body().string();
                }
                break;
            } catch (SocketTimeoutException | ConnectException e) {
                mLog.error("ERROR: RETRY (" + attemptCount + ")\n" + e.getMessage());

                if (requester.retryCount() == 0) {
                    message = mActivity.getString(R.string.network_timeout_exceed);
                } else {
                    // Attempts before the last one only show a toast and loop again. For example,
                    // with retryCount 2, failures at attempts 0 and 1 toast, and a failure at
                    // attempt 2 shows the dialog.
                    if (requester.retryCount() != attemptCount) {
                        showRetryToast();
                        continue;
                    }

                    String failMessage;
                    if (TextUtils.isEmpty(requester.retryMessage())) {
                        failMessage = mActivity.getString(R.string.network_no_connectivity);
                    } else {
                        failMessage = requester.retryMessage();
                    }

                    // Only the operations target gets an exit label on the cancel button.
                    int negativeButton = R.string.button_cancel;
                    if (Constants.TARGET_NAME_OPERATIONS.equals(requester.targetName())) {
                        negativeButton = R.string.button_exit;
                    }

                    WaitForListener listener = WaitForListener.instance();
                    confirm().show(Dialog.builder().title(R.string.button_notice).message(failMessage) //
                            .positiveText(R.string.button_retry) //
                            .negativeText(negativeButton) //
                            .listener(listener) //
                            .build());

                    // Blocks this thread until the dialog reports a button. If request() ran on
                    // the thread that delivers the dialog callback, this wait would never end.
                    listener.await();

                    if (listener.mResult) {
                        // Setting -1 lets the loop increment bring attemptCount back to 0, which
                        // grants a full new set of attempts.
                        attemptCount = -1;
                        continue;
                    }

                    message = mActivity.getString(R.string.network_timeout_exceed);
                }

                code = ErrorCode.NETWORK_TIMEOUT_EXCEED;
            } catch (NetworkException e) {
                mLog.error("ERROR: NETWORK EXCEPTION (" + e.code() + ", " + e.message());
                e.printStackTrace();

                code = e.code();
                message = e.message();
            } catch (IOException e) {
                mLog.error("ERROR: " + e.getMessage());
                e.printStackTrace();

                code = ErrorCode.NETWORK_IO_ERROR;
                message = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();

                code = ErrorCode.NETWORK_UNKNOWN_ERROR;
                message = e.getMessage();
            }

            if (!TextUtils.isEmpty(code)) {
                // A timeout never shows the alert and always becomes an error string. Other errors
                // either show a finishing alert and return null, or become an error string when
                // errorHandling is off.
                if (requester.errorHandling() && !ErrorCode.NETWORK_TIMEOUT_EXCEED.equals(code)) {
                    alert().show(Dialog.builder().finish().error(message + " (" + code + ")").build());
                    break;
                } else {
                    response = makeErrorString(code, message);
                    break;
                }
            }
        }

        // Every Exception is caught inside the loop, so these releases are reached after each
        // outcome that comes from an Exception.
        DeviceUtils.releaseWakeLock();
        if (requester.showLoadingDlg()) {
            loading().hide();
        }

        return response;
    }

    /**
     * Carries the HTTP status as a string code together with the response's reason phrase.
     */
    private class NetworkException extends Exception {
        private final String mCode;
        private final String mMessage;

        NetworkException(int code, String message) {
            mCode = code + "";
            mMessage = message;
        }

        public String code() {
            return mCode;
        }

        public String message() {
            return mMessage;
        }
    }

    /**
     * Bridges the dialog callback to the waiting request thread. Both flags are volatile so the
     * polling thread sees the writes made by the callback.
     */
    private static class WaitForListener implements OnResultListener<DialogInterface> {
        volatile boolean mNext = false;
        volatile boolean mResult = false;

        public static WaitForListener instance() {
            return new WaitForListener();
        }

        public void result(int button) {
            // 1 is the positive (retry) button
            mResult = button == 1;
            mNext = true;
        }

        @Override
        public void onResult(int button, DialogInterface dlg) {
            result(button);
        }

        /**
         * Polls every 300 ms. If the sleep is interrupted, it returns with mResult still false,
         * which request() treats as cancel.
         */
        public void await() {
            try {
                while (!mNext) {
                    Thread.sleep(300);
                }
            } catch (Exception e) {
                mLog.error("ERROR: " + e.getMessage());
            }
        }
    }
}
