/*
 * Configures one WebView and reacts to its page loads, custom app links and file upload requests.
 * initWebView stores the view and installs the two listener objects, and setActivity supplies the
 * activity used for dialogs, app launches and startActivityForResult. A load is tracked through
 * mLoadingUrl and mLoadingFail: onPageStarted resets them, the error callbacks set the flag for
 * that same URL, and onPageFinished either hides the progress dialog and splash or shows a network
 * alert that finishes the activity. Pending upload callbacks and the camera output Uri stay in
 * public static fields for the code that receives the activity result.
 */
package com.wellania.htccprm.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellania.htccprm.R;
import com.wellania.htccprm.application.MainApp;
import com.wellania.htccprm.common.CommonUtils;
import com.wellania.htccprm.common.CustomProgressDialog;

import java.io.File;
import java.util.List;

public class WebViewManager {

    private static final String TAG = WebViewManager.class.getName();

    private static WebViewManager mInstance = null;

    private Activity mActivity = null;
    private WebView mWebView = null;

    /**
     * URL of the most recently started page; errors count only when they match it, so a failing
     * image or script at another URL does not mark the page as failed.
     */
    private String mLoadingUrl = null;
    /**
     * Reset on each onPageStarted, set by the three error callbacks, and read once by
     * onPageFinished.
     */
    private boolean mLoadingFail = false;

    /**
     * Pending upload answers: the array form comes from onShowFileChooser, the single-Uri form
     * from the openFileChooser overloads.
     */
    public static ValueCallback<Uri[]> mFilePathCallbackLollipop;
    public static ValueCallback<Uri> mFilePathCallbackNormal;

    /**
     * File location the camera is asked to write to; replaced on every onShowFileChooser call.
     */
    public static Uri mCapturedImageURI = null;

    public static WebViewManager getInstance() {
        if (mInstance == null) {
            mInstance = new WebViewManager();
        }
        return mInstance;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * A null argument only clears the stored view. Otherwise the settings enable JavaScript, DOM
     * storage, databases, content and file-URL access, and pinch zoom without on-screen zoom
     * buttons.
     */
    public void initWebView(WebView webView) {
        if (webView != null) {
            Log.d(TAG, "WebView Init: " + webView);

            mWebView = webView;

            WebSettings webSettings = webView.getSettings();

            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);

            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(true);
            webSettings.setJavaScriptEnabled(true);

            webView.setWebViewClient(mWebViewClient);
            webView.setWebChromeClient(mWebChromeClient);

        } else {
            mWebView = null;
        }
    }

    public WebView getHoneWebView() {
        return mWebView;
    }

    /**
     * Goes back only when the WebView has history; otherwise nothing happens.
     */
    public void runBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    //********************************************************************************
    // LISTENER
    //********************************************************************************
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "!!!!! WebViewClient onPageStarted (" + url + ")");

            // Each start replaces the tracked URL, so a redirect makes the new URL the one whose
            // errors and finish count.
            mLoadingUrl = url;
            mLoadingFail = false;

            // The progress dialog is hidden only in the success branch of onPageFinished; the
            // failure branch leaves it up beneath the alert.
            CustomProgressDialog.showDialog(true, MainApp.getInstance().getApplicationContext().getString(R.string.msg_progress_page));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "!!!!! WebViewClient onPageFinished (" + url + ")");

            // Finishes for any URL other than the tracked one are ignored.
            if ((mLoadingUrl != null) && mLoadingUrl.equals(url)) {
                if (!mLoadingFail) {
                    CustomProgressDialog.hideDialog();

                    // The first successful load removes the splash; later calls do nothing because
                    // SplashManager has cleared its activity.
                    SplashManager.getInstance().hideSplash();

                    // Clearing history after each successful tracked load limits what
                    // runBackPressed can go back to.
                    view.clearHistory();
                } else {
                    if (mActivity != null) {
                        // The alert is non-cancelable, and its only button finishes the activity,
                        // so a failed page ends the screen.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                                builder.setTitle(mActivity.getString(R.string.msg_title_network));
                                builder.setMessage(mActivity.getString(R.string.msg_alert_error_network))
                                        .setCancelable(false)
                                        .setPositiveButton(mActivity.getString(R.string.text_confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mActivity.finish();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    }
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "!!!!! WebViewClient onReceivedError (" + failingUrl + ")");

            // The older callback identifies the failure by URL string and is compared against the
            // tracked URL directly.
            if ((mLoadingUrl != null) && mLoadingUrl.equals(failingUrl)) {
                mLoadingFail = true;
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d(TAG, "!!!!! WebViewClient onReceivedError (" + request.getUrl() + ")");

            // The request-based overload compares the request's Uri as a string against the
            // tracked URL.
            if ((mLoadingUrl != null) && mLoadingUrl.equals(request.getUrl().toString())) {
                mLoadingFail = true;
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.d(TAG, "!!!!! WebViewClient onReceivedHttpError (" + request.getUrl() + ")");

            // HTTP error statuses count as a load failure too, but again only for the tracked URL.
            if ((mLoadingUrl != null) && mLoadingUrl.equals(request.getUrl().toString())) {
                mLoadingFail = true;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "!!!!! WebViewClient shouldOverrideUrlLoading (" + url + ")");

            if (url.startsWith("htcapp://main?")) {
                Uri uri = Uri.parse(url);

                if (uri.getQueryParameterNames().contains("scheme") && uri.getQueryParameterNames().contains("name") && uri.getQueryParameterNames().contains("appid")) {
                    String scheme = uri.getQueryParameter("scheme");
                    String appName = uri.getQueryParameter("name");
                    String appId = uri.getQueryParameter("appid");

                    // The scheme parameter is itself parsed as a Uri and passed with the name and
                    // app id to CommonUtils.openExternalApp.
                    CommonUtils.openExternalApp(mActivity, Uri.parse(scheme), appName, appId, true, true);

                    return true;
                }
                return false;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.d(TAG, "!!!!! WebViewClient shouldOverrideUrlLoading (" + request.getUrl() + ")");

            // This overload accepts any URL whose scheme is htcapp, whatever its host. When
            // parameters are missing it defers to super instead of returning false.
            if ("htcapp".equals(request.getUrl().getScheme())) {

                if (request.getUrl().getQueryParameterNames().contains("scheme") && request.getUrl().getQueryParameterNames().contains("name") && request.getUrl().getQueryParameterNames().contains("appid")) {
                    String scheme = request.getUrl().getQueryParameter("scheme");
                    String appName = request.getUrl().getQueryParameter("name");
                    String appId = request.getUrl().getQueryParameter("appid");

                    CommonUtils.openExternalApp(mActivity, Uri.parse(scheme), appName, appId, true, true);

                    return true;
                }
            }

            return super.shouldOverrideUrlLoading(view, request);
        }
    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        //The undocumented magic method override
        // For Android < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Log.d(TAG, "!!!!! WebChromeClient onShowFileChooser 3.0 <");
            openFileChooser(uploadMsg, "");
        }

        // For Android 3.0+
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            Log.d(TAG, "!!!!! WebChromeClient onShowFileChooser 3.0+");

            // acceptType is ignored: every route through these overloads asks only for image
            // content and answers later under REQUEST_GET_CONTENTS.
            mFilePathCallbackNormal = uploadMsg;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            mActivity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), CommonUtils.REQUEST_GET_CONTENTS);
        }

        // For Android 4.1
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.d(TAG, "!!!!! WebChromeClient onShowFileChooser 4.1+");

            // The capture hint is dropped and the request handled like the two-argument form.
            openFileChooser(uploadMsg, acceptType);
        }

        // For Android 5.0+
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            Log.d(TAG, "!!!!! WebChromeClient onShowFileChooser 5+");

            // Double check that we don't have any existing callbacks
            if (mFilePathCallbackLollipop != null) {
                mFilePathCallbackLollipop.onReceiveValue(null);
                mFilePathCallbackLollipop = null;
            }
            mFilePathCallbackLollipop = filePathCallback;

            // Photos go in a subfolder of the public Pictures directory, created on demand, and
            // are named IMG_<current millis>.jpg.
            File imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HTCCPRM");
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            File captureFile = new File(imageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mCapturedImageURI = FileProvider.getUriForFile(mActivity, "com.wellania.qatcmobile.fileprovider", captureFile);

            } else {
                mCapturedImageURI = Uri.fromFile(captureFile);
            }

            // Create camera capture image intent
            final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // On this one device model, both intents are pinned to specific packages, so only
            // activities in those packages are listed.
            if ("E430RM4L".equals(Build.MODEL)) {
                cameraIntent.setPackage("net.sourceforge.opencamera");

                galleryIntent.setPackage("com.threestar.gallery");
            }

            final PackageManager pm = mActivity.getPackageManager();
            final List<ResolveInfo> listCamera = pm.queryIntentActivities(cameraIntent, 0);
            List<ResolveInfo> listGallery = pm.queryIntentActivities(galleryIntent, 0);

            // Camera handlers come first, then gallery handlers. For example, 2 camera and 3
            // gallery matches give 5 entries: positions 0–1 are camera, 2–4 are gallery. The click
            // handler relies on this split.
            final ActivityInfo[] activities = new ActivityInfo[listCamera.size() + listGallery.size()];
            for (int i = 0; i < listCamera.size(); i++) {
                activities[i] = listCamera.get(i).activityInfo;
            }
            for (int i = 0; i < listGallery.size(); i++) {
                activities[listCamera.size() + i] = listGallery.get(i).activityInfo;
            }

            // The rows reuse their views through a ViewHolder, and each row shows the owning
            // application's label and icon from the PackageManager.
            final ArrayAdapter<ActivityInfo> adapter = new ArrayAdapter<ActivityInfo>(mActivity, R.layout.chooser_dialog, activities) {
                public View getView(int position, View convertView, ViewGroup parent) {

                    ViewHolder holder;
                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.chooser_dialog, null);

                        holder = new ViewHolder();
                        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        holder.title = (TextView) convertView.findViewById(R.id.title);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    // Label and icon come from applicationInfo, so two activities of the same app
                    // appear identical in the list.
                    holder.title.setText(activities[position].applicationInfo.loadLabel(pm));
                    holder.icon.setImageDrawable(activities[position].applicationInfo.loadIcon(pm));
                    return convertView;
                }

                class ViewHolder {

                    ImageView icon;
                    TextView title;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            // The dialog title is a fixed string rather than a resource.
            builder.setTitle("첨부파일 불러오기 앱 선택");
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, final int position) {

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Intent i;
                            // Copying the matching base intent keeps EXTRA_OUTPUT on camera
                            // choices and the pick action on gallery choices.
                            if (position < listCamera.size()) {
                                i = new Intent(cameraIntent);

                            } else {
                                i = new Intent(galleryIntent);

                            }
                            String packageName = activities[position].packageName;
                            // Setting the component explicitly starts exactly the chosen activity,
                            // without another system chooser.
                            i.setComponent(new ComponentName(packageName, activities[position].name));
                            i.setPackage(packageName);

                            // The pending callback and mCapturedImageURI stay set, for handling of
                            // the REQUEST_GET_CONTENTS_LOLLIPOP result.
                            mActivity.startActivityForResult(i, CommonUtils.REQUEST_GET_CONTENTS_LOLLIPOP);
                        }
                    });

                    // Dismissing does not fire the cancel listener, so a chosen entry leaves the
                    // callback pending.
                    dialog.dismiss();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d(TAG, "!!!!! WebChromeClient onShowFileChooser 5+ >> Canceled");
                    // Back or an outside tap answers the page with null and clears the stored
                    // callback.
                    filePathCallback.onReceiveValue(null);
                    mFilePathCallbackLollipop = null;
                }
            });

            builder.create().show();

            // Returning true tells the WebView that this client will answer filePathCallback
            // itself.
            return true;
        }
    };
}
