/*
 * Establishes a login session through shared static state. getGroupWareInfo takes an SSO token
 * from another app's launch intent; login then validates that token, or failing that the one saved
 * in preferences, with a JSON request. On success it saves the token, marks the user logged in and
 * loads the portal login page in the managed WebView. A rejected or missing token clears
 * preferences and opens the external authentication app through requestCircleAuth. All fields are
 * static, so overlapping calls share and overwrite the same state.
 */
package com.wellania.htccprm.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.wellania.htccprm.R;
import com.wellania.htccprm.application.MainApp;
import com.wellania.htccprm.common.CommonUtils;
import com.wellania.htccprm.common.CustomProgressDialog;
import com.wellania.htccprm.manager.WebViewManager;

import org.json.JSONObject;

/**
 *
 * <pre>
 * com.wellania.htccprm.service
 * AuthService.java
 * 세션확인간 Auth 확인후 세션 수립 처리.
 * </pre>
 */
public class AuthService {
    private static final String TAG = AuthService.class.getCanonicalName();

    /**
     * Set by getGroupWareInfo and consumed once by login; empty means no intent token is pending.
     */
    public static String SSO_TOKEN = "";
    public static String SSO_EMPNO = "";
    /**
     * True only while a validation request is running; both callbacks of requestTokenCheck reset
     * it.
     */
    public static boolean DURING_TOKEN_CHECK = false;
    public static boolean IS_LOGINED = false;

    /**
     * Set by login and used by the later callbacks, so a callback running before any login would
     * find it null.
     */
    private static Activity mActivity = null;

    // 서클응답에서 리스너
    public interface OnAuthCheckListener {
        void onSuccess(String userId);
        void onFail(String message);
    }

    // 다른 app 으로부터 호출되었을 때, 암호화된 데이터를 받아와 처리한다. (SSO 인증)
    public static void getGroupWareInfo(Intent intent) {
        // Cleared first so a launch without the extras keeps no token from an earlier intent.
        SSO_TOKEN = "";

        if ( intent != null ) {
            Bundle bundle = intent.getExtras();
            if ( bundle != null && bundle.containsKey(CommonUtils.BUNDLE_FROM_ANOTHER_APP) ) {
                Bundle eaiBundle = intent.getBundleExtra( CommonUtils.BUNDLE_FROM_ANOTHER_APP );
                SSO_TOKEN = eaiBundle.getString( CommonUtils.BUNDLE_TARGET_URL );
            }
        }
    }

    // SSO 토큰을 체크하고 로그인이 되어있는지도 토큰을 체크하는 범용적인 루틴으로 동작한다.
    public static void login(Activity activity) {
        mActivity = activity;
        IS_LOGINED = false;
        CustomProgressDialog.showDialog(false, activity.getString(R.string.msg_progress_auth));

        // TextUtils.isEmpty treats null and the empty string alike, so a null left by getString
        // also falls back to the stored token.
        if( TextUtils.isEmpty(SSO_TOKEN) ) {
            // 만약 SSO 검증이 안된 상태이면 여기로 넘어오므로 기존에 가직한 토큰과 접속사번 값을 가지고 세션 수립을 시도한다.
            checkStoredAuthToken();
        } else {
            // 만약 SSO 검증이 된 상태이면 여기로 넘어오므로 이 값을 가지고 세션 수립을 시도한다.
            String prefData = SSO_TOKEN;
            // Cleared before the request so a later login call does not validate the same intent
            // token again; prefData keeps the copy the callbacks need.
            SSO_TOKEN = "";
            requestTokenCheck( prefData, new OnAuthCheckListener() {
                @Override
                public void onSuccess(final String userNum) {
                    // The intent token is saved only after the server accepts it, replacing any
                    // stored one.
                    CommonUtils.setPreference( CommonUtils.KEY_AUTH_TOKEN, prefData );
                    mOnAuthCheckListener.onSuccess( userNum );
                }
                @Override
                public void onFail(String errMsg) {
                    // A rejected token wipes all preferences, not only the token, before falling
                    // back to the external sign-in.
                    CommonUtils.clearPreference();
                    IS_LOGINED = false;
                    requestCircleAuth();
                }
            });
        }
    }

    //pref 에 저장되어 있는 토큰을 이용하여 세션을 갱신하거나 새로 받아온다.
    private static void checkStoredAuthToken() {
        final String prefData = CommonUtils.getPreference( CommonUtils.KEY_AUTH_TOKEN, "" );
        // No stored token means no request at all; it goes straight to the external sign-in.
        if ( TextUtils.isEmpty(prefData) ) {
            requestCircleAuth();
        } else {
            requestTokenCheck( prefData, new OnAuthCheckListener() {
                @Override
                public void onSuccess(final String userNum) {
                    CommonUtils.setPreference( CommonUtils.KEY_AUTH_TOKEN, prefData );
                    mOnAuthCheckListener.onSuccess( userNum );
                }
                @Override
                public void onFail(String errMsg) {
                    CommonUtils.clearPreference();
                    IS_LOGINED = false;
                    requestCircleAuth();
                }
            });
        }
    }

    //서클인증 요청
    private static void requestCircleAuth() {
        String orgScheme = MainApp.getInstance().getApplicationContext().getPackageName();
        // The app's package name is sent as retScheme, so the URI ends in "retScheme=" followed by
        // that name.
        String url = String.format( "example.mgr.app.tauth://ssoReq?retScheme=%s", orgScheme );
        CommonUtils.openExternalApp(mActivity, Uri.parse(url), "서클인증", "TAUTH", false, true);
    }

    //auth 토큰 체크
    private static void requestTokenCheck(String authToken, final OnAuthCheckListener onRequestListener) {
        DURING_TOKEN_CHECK = true;
        CommonUtils.requestJSONData("https://sso.auth.example/mneo/mgr/auth/validate", authToken, new CommonUtils.OnJSONRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                DURING_TOKEN_CHECK = false;
                try {
                    // Success needs result to read as "true" and a non-empty empNo; for example
                    // {"result":"true","empNo":""} ends in the no-user-id message.
                    if (response.has("result") && response.getString("result").equals("true")) {
                        if (response.has("empNo") && !TextUtils.isEmpty(response.getString("empNo"))) {
                            onRequestListener.onSuccess(response.getString("empNo"));
                        } else {
                            onRequestListener.onFail( MainApp.getInstance().getApplicationContext().getString(R.string.msg_alert_error_auth_nouserid) );
                        }
                    } else {
                        onRequestListener.onFail( MainApp.getInstance().getApplicationContext().getString(R.string.msg_alert_error_auth_fail) );
                    }
                } catch (Exception e) {
                    // Any exception while reading the response ends in the generic auth failure
                    // message.
                    onRequestListener.onFail( MainApp.getInstance().getApplicationContext().getString(R.string.msg_alert_error_auth) );
                }
            }

            @Override
            public void onFail(String errMsg) {
                // A failed request also resets the flag and reports the generic message, dropping
                // errMsg.
                DURING_TOKEN_CHECK = false;
                onRequestListener.onFail( MainApp.getInstance().getApplicationContext().getString(R.string.msg_alert_error_auth) );
            }
        });
    }

    //인증 받아온 토큰을 웹뷰에 전달하고 세션을 갱신한다.
    private static OnAuthCheckListener mOnAuthCheckListener = new OnAuthCheckListener() {
        @Override
        public void onSuccess(final String userNum) {
            Log.d(TAG, "!!!!! MainActivity.mOnAuthCheckListener.onSuccess !!!!!");
            // Set before the page load is posted, so IS_LOGINED is true even when no WebView is
            // available.
            IS_LOGINED = true;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomProgressDialog.showDialog(false, MainApp.getInstance().getApplicationContext().getString(R.string.msg_progress_page));
                    WebView honeWebView = WebViewManager.getInstance().getHoneWebView();
                    if (honeWebView != null) {
                        honeWebView.loadUrl(String.format("https://bps.portal.example/Account/MobileLogin", userNum));
                    }
                }
            });
        }

        @Override
        public void onFail(String errMsg) {
            Log.d(TAG, "!!!!! MainActivity.mOnAuthCheckListener.onFail !!!!!");
            CustomProgressDialog.hideDialog();
            // A null message only hides the progress dialog and shows nothing, leaving the
            // activity open.
            if (errMsg != null) {
                // 에러 메세지를 띄워주고 앱을 종료한다.
                final String authErrorMsg = MainApp.getInstance().getApplicationContext().getString(R.string.msg_title_auth);

                // Posting to the main looper lets this run from any thread; the alert cannot be
                // cancelled, and its only button finishes the activity.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    public void run() {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                        dialog.setTitle(authErrorMsg);
                        dialog.setMessage(errMsg)
                                .setCancelable(false)
                                .setPositiveButton(MainApp.getInstance().getApplicationContext().getString(R.string.text_confirm), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mActivity.finish();
                                    }
                                });
                        CommonUtils.showDialog(dialog);
                    }
                });
            }
        }
    };
}
