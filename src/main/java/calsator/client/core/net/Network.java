package calsator.client.core.net;

import calsator.client.Constants;
import calsator.client.configuration.child.AbstractServerConfig;
import calsator.client.configuration.child.preconfig.NetworkManagerConfig;
import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.NetworkBase;
import calsator.client.core.listener.OnUpdateListener;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.domain.MessageContainer;
import calsator.client.util.JsonUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One request to the operations server, a hub target or a plain URL, handed to NetworkBase.
 * The service id travels as the last path segment of the URL: {applicationPath}/{service}.
 */
public class Network {

    private static final Logger mLog = LoggerFactory.getLogger(Network.class);

    public static Charset UTF8 = Charset.forName("UTF-8");

    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";

    public enum Method {GET, POST, PUT, DELETE}

    private Method mMethod = Method.POST;
    private String mBaseUrl;
    private String mService;
    private String mTargetName;
    private String mAccept;
    private Map<String, String> mHeaders;
    private CalsaTorMessage<?> mBody;
    private Map<String, Object> mMultipartBody;
    private boolean mErrorHandling = true;
    private boolean mForceDownload;
    private int mRetryCount;
    private OnUpdateListener mUploadListener;
    private OnUpdateListener mDownloadListener;

    private Network() {
    }

    /**
     * The operations server of the pre-configuration.
     */
    public static Builder op() {
        return server(CalsaTor.get().opConfig(), Constants.TARGET_NAME_OPERATIONS);
    }

    /**
     * A hub target of the configuration, named by the page's context ("targetName"), with the
     * service from "serviceName" and the container's message as the body.
     */
    public static Builder hub(MessageContainer container) {
        Map<String, Object> context = container.getContext();
        String targetName = (String) context.get(Constants.KEY_TARGET_NAME);

        Builder builder = server(CalsaTor.get().hubConfig(targetName), targetName);
        if (context.get(Constants.KEY_SERVICE_NAME) != null) {
            builder.service(context.get(Constants.KEY_SERVICE_NAME).toString());
        }
        if (context.get(Constants.KEY_ERROR_HANDLING) instanceof Boolean) {
            builder.errorHandling((Boolean) context.get(Constants.KEY_ERROR_HANDLING));
        }
        builder.mNetwork.mHeaders = container.getHttpHeaders();
        builder.mNetwork.mBody = container.getMessage();
        return builder;
    }

    /**
     * params holds "context" and "message" (header and payload). With multipart, the files named
     * in the payload's "file" or "files" lists are sent as parts beside the message.
     */
    @SuppressWarnings("unchecked")
    public static Builder hub(Map<String, Object> params, boolean multipart) {
        MessageContainer container = new MessageContainer();
        container.setContext((Map<String, Object>) params.get(Constants.KEY_CONTEXT));
        Builder builder = hub(container);

        if (multipart) {
            Map<String, Object> parts = new HashMap<>();
            Map message = (Map) params.get(Constants.KEY_MESSAGE);
            Map payload = message == null ? null : (Map) message.get(Constants.KEY_PAYLOAD);
            for (String key : new String[]{Constants.KEY_UPLOAD_FILE, Constants.KEY_UPLOAD_FILES}) {
                List<String> paths = payload == null ? null : (List<String>) payload.get(key);
                for (int i = 0; paths != null && i < paths.size(); i++) {
                    parts.put(key + i, new File(paths.get(i)));
                }
            }
            builder.mNetwork.mMultipartBody = parts;
        }
        return builder;
    }

    /**
     * An absolute URL, such as a file to download.
     */
    public static Builder builder(String url) {
        Builder builder = new Builder();
        builder.mNetwork.mBaseUrl = url;
        return builder;
    }

    /**
     * The key exchange of the operations server.
     */
    public static Builder secure() {
        return secureLayer(CalsaTor.get().opConfig());
    }

    /**
     * The key exchange of a hub target.
     */
    public static Builder secure(String target) {
        return secureLayer(CalsaTor.get().hubConfig(target));
    }

    private static Builder secureLayer(AbstractServerConfig config) {
        return server(config, Constants.TARGET_NAME_SECURE).service(Constants.SERVICE_ID_CREATE_SECURE_LAYER);
    }

    private static Builder server(AbstractServerConfig config, String targetName) {
        Builder builder = builder(config.getServerApplicationPath());
        builder.mNetwork.mTargetName = targetName;
        builder.mNetwork.mAccept = CONTENT_TYPE_JSON;
        return builder;
    }

    public static class Builder {
        private final Network mNetwork = new Network();

        public Builder service(String service) {
            mNetwork.mService = service;
            return this;
        }

        public Builder retry(int count) {
            mNetwork.mRetryCount = count;
            return this;
        }

        public Builder body(CalsaTorMessage<?> body) {
            mNetwork.mBody = body;
            return this;
        }

        public Builder errorHandling(boolean errorHandling) {
            mNetwork.mErrorHandling = errorHandling;
            return this;
        }

        public Builder uploadListener(OnUpdateListener listener) {
            mNetwork.mUploadListener = listener;
            return this;
        }

        public Builder downloadListener(OnUpdateListener listener) {
            mNetwork.mDownloadListener = listener;
            return this;
        }

        public Network build() {
            return mNetwork;
        }
    }

    public void setMethod(Method method) {
        mMethod = method;
    }

    public Method method() {
        return mMethod;
    }

    public boolean errorHandling() {
        return mErrorHandling;
    }

    /**
     * Saves the response as a file whatever its content type.
     */
    public void forceDownload(boolean forceDownload) {
        mForceDownload = forceDownload;
    }

    public boolean forceDownload() {
        return mForceDownload;
    }

    /**
     * The TLS versions of launcher.android.networkManager, or null when it is absent or off.
     */
    public List<String> sslProtocols() {
        NetworkManagerConfig networkManager = CalsaTor.get().config().json().getLauncher().getAndroid().getNetworkManager();
        return networkManager != null && networkManager.isEnabled() ? networkManager.getSslProtocols() : null;
    }

    public String targetName() {
        return mTargetName;
    }

    public String accept() {
        return mAccept;
    }

    public Map<String, String> headers() {
        return mHeaders;
    }

    public String contentType() {
        return CONTENT_TYPE_JSON;
    }

    public Map<String, Object> multipartBody() {
        if (mMultipartBody != null && mBody != null) {
            mMultipartBody.put(NetworkBase.BODY, body());
        }
        return mMultipartBody;
    }

    /**
     * The message as JSON text, or null without a message.
     */
    public String body() {
        if (mBody == null) {
            return null;
        }
        try {
            return JsonUtils.toString(mBody);
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
            return null;
        }
    }

    public OnUpdateListener uploadListener() {
        return mUploadListener;
    }

    public OnUpdateListener downloadListener() {
        return mDownloadListener;
    }

    /**
     * No builder sets another folder, so downloads go to the resource service's download path.
     */
    public String userDownloadPath() {
        return null;
    }

    public String url() {
        return mService == null ? mBaseUrl : mBaseUrl + "/" + mService;
    }

    public int retryCount() {
        return mRetryCount;
    }

    /**
     * No builder sets one, so the default retry message is shown.
     */
    public String retryMessage() {
        return null;
    }

    /**
     * No builder asks for the loading dialog; the actions show their own.
     */
    public boolean showLoadingDlg() {
        return false;
    }

    public String dialogMessage() {
        return null;
    }
}
