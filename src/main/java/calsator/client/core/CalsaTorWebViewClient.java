/*
 * Intercepts WebView resource loads for local files. When the configuration enables it, the client
 * validates a file's hash and serves a decrypted copy of files that the owning biz app lists as
 * secured paths. Both shouldInterceptRequest overloads call doDecryptWebResource, which either
 * returns a decrypted response or throws an IOException carrying INVALID_DECRYPTION. Callers treat
 * that message as "not handled" and fall back to default loading. Main-frame load errors become
 * localized alert dialogs, and tel: and sms: links are handed to other apps through intents
 * instead of loading in the view.
 */
package calsator.client.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import calsator.android.core.R;
import calsator.client.configuration.Config;
import calsator.client.core.db.BizApp;
import calsator.client.core.interfaces.IWebView;
import calsator.client.security.interfaces.IEncryptionProvider;
import calsator.client.security.interfaces.IKeyProvider;
import calsator.client.service.BizAppResourceService;
import calsator.client.service.BizAppSecurityService;
import calsator.client.service.EncryptionService;
import calsator.client.util.FileSystemUtils;
import calsator.client.util.CalsaTorUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalsaTorWebViewClient extends WebViewClient {
    
    /*===========================================================================
     * PRIVATE ATTRIBUTES AND CLASSES
     *---------------------------------------------------------------------------
     */
    private static final Logger mLog = LoggerFactory.getLogger(CalsaTorWebViewClient.class);
    
    protected final Context mContext;
    /**
     * Sentinel message meaning "not served decrypted here, let the WebView load it normally". Only
     * IOExceptions with other messages are reported.
     */
    private static final String INVALID_DECRYPTION = "Invalid Decryption";
    protected final Config mConfig;
    
    
    /*===========================================================================
     * PUBLIC CONSTRUCTORS
     *---------------------------------------------------------------------------
     */
    public CalsaTorWebViewClient(Context context) {
        super();
        mContext = context;
        // Configuration snapshot taken once at construction. The security and encryption switches
        // read in doDecryptWebResource come from it, not from any later configuration.
        mConfig = CalsaTor.get().config().json();
    }
    
    /**
     * The web view argument is ignored; this only delegates to the context constructor.
     */
    @Deprecated
    public CalsaTorWebViewClient(Context context, IWebView webView) {
        this(context);
    }
    
    /*===========================================================================
     * PUBLIC METHODS
     *---------------------------------------------------------------------------
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Decryption is attempted here only up to Lollipop. On later versions this overload goes
        // straight to the default handling.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            try {
                return doDecryptWebResource(url);
            } catch (IOException e) {
                final String errMsg = e.getMessage();
                if (!errMsg.equals(INVALID_DECRYPTION)) {
                    e.printStackTrace();
                }
            }
            // Reached when the resource was not decrypted. The default implementation lets the
            // WebView load the URL itself.
            return super.shouldInterceptRequest(view, url);
        } else {
            return super.shouldInterceptRequest(view, url);
        }
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            String url = request.getUrl().toString();
            return doDecryptWebResource(url);
        } catch (IOException e) {
            final String errMsg = e.getMessage();
            if (!errMsg.equals(INVALID_DECRYPTION)) {
                mLog.error("ERROR: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLog.error("ERROR: " + e.getMessage());
        }
        return super.shouldInterceptRequest(view, request);
    }
    
    
    /*===========================================================================
     * PRIVATE METHODS
     *---------------------------------------------------------------------------
     */
    private WebResourceResponse doDecryptWebResource(String url) throws IOException {
        boolean isSecurityEnabled = mConfig.getBizAppSecurity().isEnabled();
        boolean isEncryptionEnabled = mConfig.getBizAppEncryption().isEnabled();
        // Preferences are read on every request, so a hash flag stored after construction takes
        // effect at once, unlike the config switches.
        String isReceivedHash = CalsaTor.get().preference("isReceivedHash", "false");
        BizAppSecurityService bizAppSecurityService = CalsaTor.get().security();
        
        // Security
        if (isSecurityEnabled && isReceivedHash.equals("true")) {
            String file = url.substring(7);
            File resource = new File(file);
            if (resource.exists()) {
                final String isLauncherReviewVersion = CalsaTor.get().preference("isLauncherReviewVersion", "false"); // Should ignore the hash comparison for launcher review version
                // When the review-version preference is "true", the hash comparison is skipped.
                // Any return value of validateHash is not used here.
                if (!isLauncherReviewVersion.equals("true")) {
                    bizAppSecurityService.validateHash(file);
                }
            }
        }
        // Encryption
        if (isEncryptionEnabled && isResourceEncrypted(url)) {
            return decrypt(url);
        } else {
            throw new IOException(INVALID_DECRYPTION);
        }
    }
    
    /**
     * Check if the resource is enabled for encryption
     *
     * @param url
     */
    private boolean isResourceEncrypted(String url) {
        // Builds the full list of files matched by the biz app's secured-path patterns on every
        // call, then checks whether this file is in it. The same seven-character scheme strip is
        // applied first.
        String file = url.substring(7);
        if (FileSystemUtils.isExistFile(file)) {
            // Get BizAppId
            String bizAppId = CalsaTorUtils.determineBizAppId(url);
            String resourcePath = CalsaTor.get().resource().resourcePath();
            File bizAppDirectory = new File(resourcePath + File.separator + bizAppId);
            // The biz app must have its own directory under the resource path; without one,
            // nothing is treated as encrypted.
            if (!bizAppDirectory.isDirectory()) {
                return false;
            }
            // Secured Path is enabled for encryption
            final BizAppResourceService bizAppResourceService = CalsaTor.get().resource();
            BizApp bizApp = bizAppResourceService.bizApp(bizAppId);
            if (bizApp != null) {
                String securedPaths = bizApp.securedPath;
                // An empty value or the literal text "null" in any case means no secured paths.
                if (TextUtils.isEmpty(securedPaths) || "null".equalsIgnoreCase(securedPaths)) {
                    return false;
                }
                String[] securedPath = securedPaths.trim().split("\n");
                boolean isRootSecured = false;
                for (int i = 0; i < securedPath.length; i++) {
                    securedPath[i] = securedPath[i].trim();
					/* Remove the leading slash(/) if present from the path*/
                    if (securedPath[i].startsWith("/")) {
                        securedPath[i] = securedPath[i].replaceFirst("/", "");
                    }
                    if (securedPath[i].equals("**")) {
                        isRootSecured = true;
                    }
                }
                String assetPath = bizAppResourceService.resourcePath() + File.separator + bizAppId;
                ArrayList<String> filePaths = new ArrayList<>();
                // Also returns false when the first pattern, after trimming, is literally "null".
                if (securedPath.length == 0 || securedPath[0].equals("null")) {
                    return false;
                }
                if (isRootSecured) {
                    // Recursive listing of every file under the biz app directory.
                    getSecuredLowRankFilePaths(assetPath, assetPath.length() + 1, filePaths);
                } else {
                    for (String securedFilePath : securedPath) {
                        String path;
                        if (securedFilePath.endsWith("/**")) {
                            path = assetPath + File.separator;
                            String fileName = securedFilePath.substring(0, securedFilePath.length() - 3); // In order to use the fullPath in the File instance creation
                            String fullPath = path + fileName;
                            getSecuredLowRankFilePaths(fullPath, fullPath.length() + 1, filePaths);
                        } else if (securedFilePath.endsWith("/*") || securedFilePath.endsWith("*")) {
                            path = assetPath + File.separator;
                            if (securedFilePath.endsWith("/*")) {
                                path += securedFilePath.substring(0, securedFilePath.length() - 2); // "/*".length() = 2
                            }
                            // Needed for the bare "*" case, where path is still assetPath followed
                            // by a separator.
                            if (path.endsWith("/")) {
                                path = path.substring(0, path.length() - 1);
                            }
                            getSecuredFilePaths(path, path.length() + 1, filePaths);
                        } else if (securedFilePath.endsWith("*")) {
                            path = assetPath + File.separator;
                            getSecuredFilePaths(path, path.length() + 1, filePaths);
                        } else {
                            // Any other line names one file relative to the biz app directory. It
                            // is kept only if it exists as a regular file.
                            path = assetPath + File.separator;
                            String fullPath = path + securedFilePath;
                            File securedFile = new File(fullPath);
                            if (securedFile.isFile() && securedFile.exists()) {
                                filePaths.add(fullPath);
                            }
                        }
                    }
                }
                // Exact string comparison with absolute paths from the listing, so the path from
                // the URL must match character for character. An extra slash or a "./" segment
                // makes the file count as not encrypted.
                return filePaths.contains(file);
            }
        }
        return false;
    }
    
    /**
     * Retrieve the low rank file path for encryption
     *
     * @param path
     * @param fileIndex
     * @param files
     */
    private void getSecuredLowRankFilePaths(String path, int fileIndex, ArrayList<String> files) {
        File pathFile = new File(path);
        // listFiles returns null when the path is missing or is not a directory, which ends that
        // branch quietly. Otherwise the walk is depth-first: directories recurse and files are
        // appended by absolute path.
        File[] subFiles = pathFile.listFiles();
        if (subFiles == null) {
            return;
        }
        
        for (File file : subFiles) {
            if (file.isDirectory()) {
                getSecuredLowRankFilePaths(file.getAbsolutePath(), fileIndex, files);
            } else {
                files.add(file.getAbsolutePath());
            }
        }
    }
    
    /**
     * Retrieve the file path for encryption
     *
     * @param path
     * @param fileIndex
     * @param files
     */
    private void getSecuredFilePaths(String path, int fileIndex, ArrayList<String> files) {
        File pathFile = new File(path);
        File[] subFiles = pathFile.listFiles();
        // Same null handling as the recursive walk, but only one level is read and directories are
        // skipped.
        if (subFiles == null) {
            return;
        }
        
        for (File file : subFiles) {
            if (file.isDirectory()) {
                continue;
            }
            files.add(file.getAbsolutePath());
        }
    }
    
    /**
     * Decrypt secured resources
     *
     * @param url
     */
    private WebResourceResponse decrypt(String url) throws IOException {
        // Provider names come from the encryption config and are resolved by name through the
        // encryption service before the file is read.
        String encryptionProviderName = mConfig.getBizAppEncryption().getEncryptionProviderName();
        String keyProviderName = mConfig.getBizAppEncryption().getKeyProviderName();
        EncryptionService encryptionService = CalsaTor.get().encryption();
        IEncryptionProvider encryptionProvider = encryptionService.getEncryptionProvider(encryptionProviderName);
        IKeyProvider keyProvider = encryptionService.getKeyProvider(keyProviderName);
        
        String file = url.substring(7);
        File resource = new File(file);
        // The buffer is sized to the file length, so the whole ciphertext is held in memory in one
        // array.
        byte[] buffer = new byte[(int) resource.length()];
        FileInputStream stream = new FileInputStream(resource);
        stream.read(buffer);
        stream.close();
        
        // A null result is treated like a non-encrypted file: the sentinel exception makes the
        // caller fall back to default loading.
        byte[] decryptedByteStream = encryptionProvider.decrypt(keyProvider.getKey(), buffer);
        if (decryptedByteStream != null) {
            // The MIME type comes from the file extension in the URL, and every decrypted response
            // is declared UTF-8.
            return new WebResourceResponse(determineMimeType(url), "UTF-8", new ByteArrayInputStream(decryptedByteStream));
        }
        throw new IOException(INVALID_DECRYPTION);
    }
    
    
    /*===========================================================================
     * PUBLIC METHODS
     *---------------------------------------------------------------------------
     */
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // From Marshmallow on, this overload only forwards to the default and the request-based
        // overload reports errors. On older versions it shows the dialog itself.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            // The view's context must be an Activity, since it loads the strings and hosts the
            // dialog; any other context type fails this cast.
            Activity activity = (Activity) view.getContext();
            processReceivedError(activity, errorCode, description, failingUrl);
        }
    }
    
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures are reported. Failed sub-resources such as images or scripts
        // produce no dialog.
        if (!request.isForMainFrame()) {
            return;
        }
        Activity activity = (Activity) view.getContext();
        processReceivedError(activity, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }
    
    /**
     * Maps the error code to a localized message. For connect, bad URL, unsupported scheme and
     * file-not-found errors, the failing URL is appended on a second line. Codes not listed get
     * the generic unknown-error text.
     */
    private void processReceivedError(Activity activity, int errorCode, String description, String failingUrl) {
        String message = null;
        switch (errorCode) {
            case WebViewClient.ERROR_CONNECT:
                // Failed to connect to the server.
                message = activity.getString(R.string.webview_http_connect_to_server_error) + "\n" + failingUrl;
                break;
            case WebViewClient.ERROR_BAD_URL:
                // Malformed URL.
                message = activity.getString(R.string.webview_http_bad_url) + "\n" + failingUrl;
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                // Failed to perform SSL handshake.
                message = activity.getString(R.string.webview_http_ssl_error);
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                // Server or proxy hostname lookup failed.
                message = activity.getString(R.string.webview_http_host_lookup_error);
                break;
            case WebViewClient.ERROR_IO:
                // Failed to read or write to the server.
                message = activity.getString(R.string.webview_http_io_error);
                break;
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                // User authentication failed on proxy.
                message = activity.getString(R.string.webview_http_proxy_auth_error);
                break;
            case WebViewClient.ERROR_REDIRECT_LOOP:
                // Too many redirects.
                message = activity.getString(R.string.webview_http_many_redirect_loop);
                break;
            case WebViewClient.ERROR_TIMEOUT:
                // The connection timed out.
                message = activity.getString(R.string.webview_http_timeout);
                break;
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                // Unsupported authentication scheme (not basic or digest).
                message = activity.getString(R.string.webview_http_unsupported_auth_scheme);
                break;
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                // The URI scheme is not supported.
                message = activity.getString(R.string.webview_unsupported_scheme) + "\n" + failingUrl;
                break;
            case WebViewClient.ERROR_AUTHENTICATION:
                // User authentication failed on server.
                message = activity.getString(R.string.webview_http_auth_error);
                break;
            case WebViewClient.ERROR_FILE:
                // Generic file error.
                message = activity.getString(R.string.webview_http_file_error);
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                // File not found.
                message = activity.getString(R.string.webview_http_file_not_found) + "\n" + failingUrl;
                break;
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                // Too many requests during this load
                message = activity.getString(R.string.webview_http_many_request);
                break;
            default:
                message = activity.getString(R.string.webview_unknown_error);
        }
        // The raw description from the WebView goes only to the log; the dialog shows the mapped
        // message.
        mLog.error("ERROR: URL : " + failingUrl + "\n" + description);
        DialogDelegate.get().alert(activity).show(Dialog.builder().error(message)
                                                        .build());
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Above Marshmallow this overload defers to the default, and the request-based overload
        // handles URLs there. Up to Marshmallow it runs the shared handling with no request.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            return processShouldOverrideUrlLoading(view, url, null);
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return processShouldOverrideUrlLoading(view, request.getUrl().toString(), request);
    }
    
    /**
     * request is null only when called from the string overload, which happens only up to
     * Marshmallow. So the Nougat branch at the end always receives a request.
     */
    private boolean processShouldOverrideUrlLoading(WebView view, String url, WebResourceRequest request) {
        
        if (url.toLowerCase().startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                mLog.error("ERROR: " + e.getMessage());
            }
            // Returning true keeps the WebView from navigating to the tel: URL, even when no app
            // can take the intent.
            return true;
        } else if (url.toLowerCase().startsWith("sms:")) {
            String message = null;
            // Worked example: "sms:0101234?body=hi%20there" leaves "0101234?body=hi%20there".
            // "body=" is found at index 8, and the message decodes to "hi there". The number keeps
            // the characters before index 7, which drops the separator before "body=".
            String 	phoneNumber = url.substring(4);
            int 	idx = phoneNumber.indexOf("body=");
            if(idx != -1){
                message = Uri.decode(phoneNumber.substring(idx + "body=".length(), phoneNumber.length()));
                phoneNumber = phoneNumber.substring(0, (idx -1));
            }
            
            // After KitKat, the message goes as an sms_body extra on a SENDTO smsto: intent, and
            // is null when absent. Older versions use a VIEW intent with the SMS MIME type and an
            // address extra, adding the body only when present.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
                intent.putExtra("sms_body", message);
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    mLog.error("ERROR: " + e.getMessage());
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("vnd.android-dir/mms-sms");
                intent.putExtra("address", phoneNumber);
                if (null != message) {
                    intent.putExtra("sms_body", message);
                }
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    mLog.error("ERROR: " + e.getMessage());
                }
            }
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return super.shouldOverrideUrlLoading(view, request);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }
    
    /**
     * Determine the file mime-type associated with the file extension.
     *
     * @param url
     */
    private String determineMimeType(String url) {
        // Uses the platform's extension-to-type table; an unknown extension gives null.
        return URLConnection.getFileNameMap().getContentTypeFor(url);
    }
    
}
