/*
 * Handles the hideSplash command: on the UI thread it hands the calling WebView to WebViewManager,
 * then shows a progress dialog and loads the portal login page in the WebView the manager returns.
 * The empty result is set as soon as the work is queued, without waiting for it to run.
 */
package com.wellania.htccprm.plugin;

import android.app.Activity;
import android.webkit.WebView;

import com.wellania.htccprm.R;
import com.wellania.htccprm.application.MainApp;
import com.wellania.htccprm.common.CustomProgressDialog;
import com.wellania.htccprm.manager.WebViewManager;

import calsator.client.plugin.PluginData;

/**
 *
 * <pre>
 * com.wellania.htccprm.plugin
 * SplashPlugin.java
 * 스플래시, 로그인 이후 작업 (수신된 메시지 처리 후 패킷 전달) 처리 플러그인
 * </pre>
 */
public class SplashPlugin extends CustomPluginBase {
    private static final String TAG = SplashPlugin.class.getCanonicalName();
    private Activity mActivity;

    public SplashPlugin(Activity activity) {
        super(activity);
        this.mActivity = activity;
    }

    public class PluginAction {
        public static final String ACTION_SPLASH_HIDE = "hideSplash";
    }

    @Override
    public void execute(String cmd, final PluginData pluginData) throws Exception {
        if (cmd.equals(PluginAction.ACTION_SPLASH_HIDE)) {
            // WebView and dialog work is posted to the UI thread, the thread Android requires for
            // them.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //스플래시 화면의 CustomWebView 를 초기화하기 위해 스플래시 화면의 WebView 를 탈취!
                    WebViewManager.getInstance().initWebView(pluginData.getWebView());

                    // Called from the UI thread, runOnUiThread runs this at once, so it still
                    // follows initWebView directly.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomProgressDialog.showDialog(false, MainApp.getInstance().getApplicationContext().getString(R.string.msg_progress_page));
                            WebView honeWebView = WebViewManager.getInstance().getHoneWebView();
                            // getHoneWebView may return null, in which case no page is loaded.
                            if (honeWebView != null) {
                                honeWebView.loadUrl("https://bps.portal.example/Account/MobileLogin");
                            }
                        }
                    });
                }
            });

            //스플래시 WebView 에 데이터 전달
            sendResultData(pluginData, "");
        }
    }
}
