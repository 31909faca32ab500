/*
 * Runs a plugin action off the main thread and reports its outcome back through PluginData.
 * executePlugin looks up the permissions for the action, falling back to the class-wide list. With
 * no permissions it starts a PluginTask at once; otherwise it starts one after PermissionUtils
 * reports them granted, and a refusal marks a permission error instead. PluginTask calls the
 * subclass's execute in the background and turns each kind of exception into an error on
 * PluginData. It then calls evaluateJavascript with the action on the main thread, so an outcome
 * is delivered whether or not execute threw.
 */
package calsator.client.core.interfaces;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonProcessingException;

import calsator.client.permission.PermissionUtils;
import calsator.client.plugin.Plugin;
import calsator.client.plugin.PluginData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin 을 실행하기 위한 클래스
 *
 */
public abstract class PluginBase {

    private static final Logger     mLog         = LoggerFactory.getLogger(PluginBase.class);

    private static final String     ERROR_CODE    = "code";
    private static final String     ERROR_MESSAGE = "message";

    protected final Activity        mActivity;
    protected final Context         mContext;

    /**
     * 플러그인을 생성한다.
     *
     * @param activity 플러그 인을 호출한 액티비티
     */
    public PluginBase(Activity activity) {
        mActivity = activity;
        // The application context does not hold on to the activity; makeErrorMap uses it to read
        // string resources.
        mContext = mActivity.getApplicationContext();
    }

    public void executePlugin(Plugin plugin) {
        PluginData pluginData = new PluginData(mActivity, plugin);
        // Per-action permissions take precedence. A null or empty array from
        // requiredPermissions(action) falls back to requiredPermissions(), and when both give none
        // the task starts without a permission check.
        String[] permissions = requiredPermissions(plugin.action);
        if (permissions == null || permissions.length == 0) {
            permissions = requiredPermissions();
        }

        if (permissions == null || permissions.length == 0) {
            PluginTask.newInstance(this, plugin.action, pluginData);
        } else {
            // Every plugin uses request code 0. On refusal execute is never called, and the
            // permission error is sent back through evaluateJavascript directly.
            PermissionUtils.checkPermissions(getActivity(), permissions, 0, (requestCode, result) -> {
                if (result) {
                    PluginTask.newInstance(this, plugin.action, pluginData);
                } else {
                    pluginData.setPermissionError();
                    pluginData.evaluateJavascript(plugin.action);
                }
            });
        }
    }

    /**
     * onDestory 리소스 삭제를 위한 함수
     */
    public void onDestroy() {

    }

    /**
     * 실제 Plugin 을 실행할 함수
     *
     * @param action 실행할 액션 이름
     * @param plugin 플러그인 데이터 객체
     */
    public abstract void execute(String action, PluginData plugin) throws Exception;

    /**
     * Plugin 을 실행하기 위해 안드로이드 Permission 을 요구하는 액션이 존재할 경우
     *  Permission 객체를 리턴한다.
     *
     * @return Permission 없이 리턴이면 null
     */
    protected String[] requiredPermissions() {
        return null;
    }

    /**
     * Plugin 을 실행하기 위해 안드로이드 Permission 을
     * 해당 액션별로 체크 해야 하는 경우 구현해야 한다.
     *
     * @param action 액션이름
     * @return Permission 없이 리턴이면 null
     */
    protected String[] requiredPermissions(String action) {
        return null;
    }

    protected Activity getActivity() {
        return mActivity;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * The string is resolved through the application context, so no activity is needed.
     */
    protected Map<String, String> makeErrorMap(String error, int messageId) {
        return makeErrorMap(error, mContext.getResources().getString(messageId));
    }

    /**
     * Returns a new mutable map with the error under "code" and the text under "message".
     */
    protected Map<String, String> makeErrorMap(String error, String message) {
        Map<String, String> map = new HashMap<>();
        map.put(ERROR_CODE, error);
        map.put(ERROR_MESSAGE, message);
        return map;
    }

    static class PluginTask extends AsyncTask<Void, Void, Boolean> {
        PluginBase mBase;
        String mAction;
        PluginData mPlugin;

        static void newInstance(PluginBase base, String action, PluginData plugin) {
            // AsyncTask.execute() uses the default serial executor, so plugin tasks from all
            // instances run one after another.
            new PluginTask(base, action, plugin).execute();
        }

        PluginTask(PluginBase base, String action, PluginData plugin) {
            mBase = base;
            mAction = action;
            mPlugin = plugin;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Catches go from specific to general. Both JSON exception types become a parse
                // error, IllegalArgumentException becomes an invalid parameter error, and anything
                // else becomes an execute error carrying the exception message.
                mBase.execute(mAction, mPlugin);
            } catch (JSONException e) {
                mLog.error("ERROR: PLUGIN (JSONException) " + e.getMessage());
                mPlugin.setJsonParseError();
            } catch (JsonProcessingException e) {
                mLog.error("ERROR: PLUGIN (JsonProcessingException) " + e.getMessage());
                mPlugin.setJsonParseError();
            } catch (IllegalArgumentException e) {
                mLog.error("ERROR: PLUGIN (IllegalArgumentException) " + e.getMessage());
                mPlugin.setInvalidParamError();
            } catch (Exception e) {
                mLog.error("ERROR: PLUGIN (Exception) " + e.getMessage());
                mPlugin.setExecuteError(e.getMessage());
            }

            // onPostExecute ignores this result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground returns, so the script is evaluated
            // both on success and after a caught error.
            mPlugin.evaluateJavascript(mAction);
        }
    }
}
