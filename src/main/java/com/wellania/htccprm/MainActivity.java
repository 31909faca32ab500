/*
 * Stops the app on a device where an su process can start or where one of four fixed paths is an
 * existing file; otherwise it shows the splash screen, hands itself to the WebViewManager
 * singleton and marks the user signed out. Each resume may queue a sign-in through AuthService,
 * and on API 23 and above it walks the permission checks; the queued task runs only after every
 * checked permission is granted. File picker results come back through onActivityResult and go to
 * callbacks kept in static fields of WebViewManager, which are cleared after one use. Sign-in and
 * WebView state live in static fields of AuthService and WebViewManager, not in this activity.
 */
package com.wellania.htccprm;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebChromeClient;

import com.wellania.htccprm.common.CommonUtils;
import com.wellania.htccprm.manager.SplashManager;
import com.wellania.htccprm.manager.WebViewManager;
import com.wellania.htccprm.service.AuthService;

import calsator.client.core.CalsaTorActivity;

import java.io.File;

// HONE Framework 라이브러리를 사용하기 위해 상속 받음=====
public class MainActivity extends CalsaTorActivity {

    /**
     * The fully qualified class name, used as the log tag by every log call in this class.
     */
    private static final String TAG = MainActivity.class.getName();

    // 루팅 여부 체크
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory()+"";
    /**
     * Each of these paths is tested with File.exists and File.isFile in checkRootingFiles, so a
     * directory at one of them does not count as a match.
     */
    public static final String ROOTING_PATH_1 = "/system/bin/su";
    public static final String ROOTING_PATH_2 = "/system/xbin/su";
    public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
    public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";
    /**
     * Each entry is one of the four paths, where a rooted device keeps its su files. The order does
     * not matter because the first match ends the check.
     */
    public String[] RootFilesPath = {ROOTING_PATH_1, ROOTING_PATH_2,ROOTING_PATH_3,ROOTING_PATH_4};

    // 권한 리스트 체크 후 실행할 task
    private Runnable mAfterCheckPermissionTask = null;

    @Override
    protected int getHoneLayout() {
        return R.layout.activity_main;
    }

    // 엑티비티 최초 실행 시점===========
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass setup runs first, so it happens even when the root check below finishes
        // the activity.
        super.onCreate(savedInstanceState);

        // 루팅 체크
        boolean isRooted = false;
        try {
            // Starting a process named su succeeds only where an su binary can be launched, so
            // success counts as rooted and any exception counts as not rooted. The started process
            // is ended at once.
            Runtime.getRuntime().exec("su").destroy();
            // Reached only if exec returned without throwing.
            isRooted = true;
        }catch (Exception e){
            isRooted = false;
        }
        // The file check runs only when the process test found nothing, so the device passes only
        // when both tests come up empty.
        if(!isRooted) {
            isRooted = checkRootingFiles(createFiles(RootFilesPath));
        }
        if(isRooted) {
            // When finish is called inside onCreate, the system goes straight to onDestroy, which
            // still clears the WebView and the sign-in fields. The return keeps the splash and
            // setup below from running.
            finish();
            return;
        }

        // 스플래시 화면 표시==============
        SplashManager.getInstance().showSplash(this);

        // Registers this activity with the WebViewManager singleton, whose WebView and picker
        // callbacks are read by onResume and onActivityResult.
        WebViewManager.getInstance().setActivity(this);

        // A new activity always starts signed out, so the login condition in onResume can hold
        // once the WebView exists.
        AuthService.IS_LOGINED = false;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // super.onNewIntent does not replace getIntent(), so the new intent is passed straight to
        // AuthService instead.
        super.onNewIntent(intent);
        Log.d(TAG, "!!!!! MainActivity.onNewIntent !!!!!");
        // the auth app returns here with the token (from_another_app)
        AuthService.getGroupWareInfo(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the three values that decide the login condition below.
        Log.d(TAG, "!!!!! MainActivity.onResume (DURING_TOKEN_CHECK : "+ AuthService.DURING_TOKEN_CHECK+", IS_LOGINED: "+AuthService.IS_LOGINED+", IS_HONE_LOADED: "+(WebViewManager.getInstance().getHoneWebView() != null)+") !!!!!");
        // signed out, no check under way and the portal's WebView there: sign in once permitted
        if (!AuthService.DURING_TOKEN_CHECK && !AuthService.IS_LOGINED && WebViewManager.getInstance().getHoneWebView() != null) {
            // The task is only stored here; checkAppPermission runs it once all five permissions
            // pass. Below API 23 nothing in this method runs it. A task stored on an earlier
            // resume stays pending until it is run or replaced.
            mAfterCheckPermissionTask = () -> AuthService.login(this);
        }

        // Runtime permissions and checkSelfPermission exist only from API 23 (M) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 1. 권한 체크 후 화면 영역 표시
            checkAppPermission();
        }
    }

    @Override
    public void onDestroy() {
        // After the superclass teardown, the WebView held by WebViewManager is released and the
        // sign-in state is reset, so a recreated activity starts signed out with an empty token.
        super.onDestroy();
        Log.d(TAG, "!!!!! MainActivity.onDestroy !!!!!");
        // 메인 컨텐츠 해제
        WebViewManager.getInstance().initWebView(null);
        // Auth 데이터 초기화
        AuthService.IS_LOGINED = false;
        AuthService.SSO_TOKEN = "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // the single-file picker's request (WebViewManager.openFileChooser)
        if(requestCode == CommonUtils.REQUEST_GET_CONTENTS) {
            Log.d(TAG, "!!!!! MainActivity.onActivityResult INTENT_REQ_FILE !!!!!");
            // Returns early when no single-file callback is waiting.
            if (null == WebViewManager.mFilePathCallbackNormal) {
                return;
            }

            // A cancelled pick or a missing intent gives null, which tells the callback no file
            // was chosen. For example, RESULT_CANCELED gives null even if an intent came back.
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();

            WebViewManager.mFilePathCallbackNormal.onReceiveValue(result);
            // Clearing the static field marks the request as answered, so each callback receives
            // at most one value.
            WebViewManager.mFilePathCallbackNormal = null;

        } else if(requestCode == CommonUtils.REQUEST_GET_CONTENTS_LOLLIPOP) {
            Log.d(TAG, "!!!!! MainActivity.onActivityResult INTENT_REQ_CHOOSER !!!!!");
            // Starts empty, so a cancelled chooser reports an empty array rather than null.
            Uri[] results = new Uri[0];
            // Before Lollipop this result is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(resultCode == RESULT_OK){
                    Log.d(TAG, "!!!!! MainActivity.onActivityResult INTENT_REQ_CHOOSER >> RESULT_OK !!!!!");
                    if (intent == null) {
                        Log.d(TAG, "!!!!! MainActivity.onActivityResult INTENT_REQ_CHOOSER >> RESULT_OK >> No received data !!!!!");
                        // With RESULT_OK but no intent, the result falls back to the single Uri
                        // held in WebViewManager.mCapturedImageURI.
                        results = new Uri[]{WebViewManager.mCapturedImageURI};
                    } else {
                        Log.d(TAG, "!!!!! MainActivity.onActivityResult INTENT_REQ_CHOOSER >> RESULT_OK >> exists received data  !!!!!");
                        // parseResult reads the picked Uris from the returned intent's data.
                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    }
                }else{
                    Log.d(TAG, "!!!!! MainActivity.onActivityResult INTENT_REQ_CHOOSER >> "+resultCode+" !!!!!");
                }
                // The results are worked out first, but nothing is sent when no callback is
                // waiting.
                if (null == WebViewManager.mFilePathCallbackLollipop) {
                    return;
                }
                WebViewManager.mFilePathCallbackLollipop.onReceiveValue(results);
                // Cleared after use so a later chooser result cannot reach a stale callback.
                WebViewManager.mFilePathCallbackLollipop = null;
            }
        }
    }

    /**
     * 권한 리스트 체크
     */
    public void checkAppPermission(){
        Log.d(TAG, "!!!!! MainActivity.checkPermission !!!!!");
        // The nested checks stop at the first permission not yet granted, then request all five
        // together under REQUEST_PERMISSION. If a rationale should be shown, nothing is requested
        // and the pending task does not run.
        if(checkSelfPermission(
                Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
            // Permission is not granted
            if (!shouldShowRequestPermissionRationale(
                    Manifest.permission.INTERNET)){
                // No explanation needed; request the permission
                requestPermissions(
                        new String[]{
                                Manifest.permission.INTERNET,
                                Manifest.permission.CAMERA,
                                Manifest.permission.ACCESS_NETWORK_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        CommonUtils.REQUEST_PERMISSION);
            }
        }else{
            // Reached only when INTERNET is granted. Each nested level repeats the same pattern
            // for the next permission in turn: network state, camera, write storage, read storage.
            if(checkSelfPermission(
                    Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED){
                // Permission is not granted
                if (!shouldShowRequestPermissionRationale(
                        Manifest.permission.ACCESS_NETWORK_STATE)){
                    // No explanation needed; request the permission
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.INTERNET,
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.ACCESS_NETWORK_STATE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            CommonUtils.REQUEST_PERMISSION);
                }
            }else{
                if(checkSelfPermission(
                        Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED){
                    // Permission is not granted
                    if (!shouldShowRequestPermissionRationale(
                            Manifest.permission.CAMERA )){
                        // No explanation needed; request the permission
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.INTERNET,
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.ACCESS_NETWORK_STATE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                },
                                CommonUtils.REQUEST_PERMISSION);
                    }
                } else{
                    if(checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        // Permission is not granted
                        if (!shouldShowRequestPermissionRationale(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            // No explanation needed; request the permission
                            requestPermissions(
                                    new String[]{
                                            Manifest.permission.INTERNET,
                                            Manifest.permission.CAMERA,
                                            Manifest.permission.ACCESS_NETWORK_STATE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    },
                                    CommonUtils.REQUEST_PERMISSION);
                        }
                    }else{
                        if(checkSelfPermission(
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                            // Permission is not granted
                            if (!shouldShowRequestPermissionRationale(
                                    Manifest.permission.READ_EXTERNAL_STORAGE)){
                                // No explanation needed; request the permission
                                requestPermissions(
                                        new String[]{
                                                Manifest.permission.INTERNET,
                                                Manifest.permission.CAMERA,
                                                Manifest.permission.ACCESS_NETWORK_STATE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                        },
                                        CommonUtils.REQUEST_PERMISSION);
                            }
                        }else{
                            // Reached only when all five checks pass. The task is cleared after it
                            // runs, so it runs at most once. For example, if onResume stored the
                            // login and CAMERA was missing, the request is made and the login
                            // waits until onRequestPermissionsResult calls back here with
                            // everything granted.
                            if (mAfterCheckPermissionTask != null) {
                                mAfterCheckPermissionTask.run();
                                mAfterCheckPermissionTask = null;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "!!!!! MainActivity.onRequestPermissionsResult !!!!!");
        // the request made in checkAppPermission
        if (requestCode == CommonUtils.REQUEST_PERMISSION) {
            // An empty grantResults does nothing, so any queued task stays pending until a later
            // resume walks the checks again.
            if(grantResults.length>0) {
                for (int i = 0; i< grantResults.length; i++) {
                    // At the first denied entry, a dialog that cannot be cancelled is shown and
                    // the method returns, so checkAppPermission is not called again and the queued
                    // task does not run.
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Log.d(TAG, "!!!!! MainActivity.onRequestPermissionsResult >> permission denied !!!!!");
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(getString(R.string.notification))
                                .setMessage(getString(R.string.msg_alert_permission))
                                .setPositiveButton(getString(R.string.text_exit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The exit button closes the activity.
                                        finish();
                                    }
                                })
                                .setNegativeButton(getString(R.string.text_permission), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Opens this app's details page in system settings so the
                                        // user can grant the permissions by hand. Coming back
                                        // triggers onResume, which runs the checks again.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        return;
                    }
                }

                // Every entry was granted, so walking the checks again reaches the branch that
                // runs the pending task.
                checkAppPermission();
            }
        }
    }

    // Root 체크 함수
    private File[] createFiles(String[] paths) {
        // Maps each path to a File in the same order; an empty array gives an empty array.
        File[] files = new File[paths.length];

        // 파일 개수만큼 파일 객체 생성한다.
        for(int i = 0; i < paths.length; i++) {
            files[i] = new File(paths[i]);
        }
        return files;
    }

    /**
     * 파일 존재 여부만 검사하고 bool 값 리턴.
     */
    private boolean checkRootingFiles(File... files) {
        // Stays false when the array is empty or no entry matches.
        boolean isFile = false;
        for(File file : files) {
            // Null entries are skipped, and only an existing regular file counts as a match.
            if(file != null && file.exists() && file.isFile()) {
                isFile = true;
                break;
            }
        }
        return isFile;
    }
}
