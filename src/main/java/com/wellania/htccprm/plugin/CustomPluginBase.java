/*
 * Base for custom plugins: a subclass implements execute, checks its arguments with validateParam
 * and hands a result back through sendResultData, which passes text through as is and turns any
 * other object into JSON with one shared Jackson ObjectMapper.
 */
package com.wellania.htccprm.plugin;

import android.app.Activity;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import calsator.client.core.interfaces.PluginBase;
import calsator.client.plugin.PluginData;

/**
 *
 * <pre>
 * com.wellania.htccprm.plugin
 * CustomPluginBase.java
 * 클라이언트 부가기능(Customizing) 필요시 플러그인 클래스 구현시 상속 받아 사용.
 * </pre>
 */
public abstract class CustomPluginBase extends PluginBase {
    private static final String TAG = CustomPluginBase.class.getCanonicalName();

    private ObjectMapper mapper = new ObjectMapper();

    public CustomPluginBase(Activity activity) {
        super(activity);
    }

    @Override
    public abstract void execute(String cmd, PluginData pluginData) throws Exception;

    /**
     * True only when an argument exists at index paramLength and is not null, empty or the text
     * NULL in any case; with paramLength 2, {"a","b","c"} passes while {"a","b"} and
     * {"a","b","null"} fail. Lower indexes are not checked.
     */
    protected boolean validateParam(PluginData pluginData, int paramLength) {
        String[] params = pluginData.getParams();
        if (params.length > paramLength && params[paramLength] != null && !params[paramLength].equals("") && !params[paramLength].toUpperCase().equals("NULL")) {
            return true;
        }
        return false;
    }

    protected void sendResultData(PluginData pluginData, Object value) {
        try {
            String output = "";
            // Strings go through untouched, since serialising them would wrap them in JSON quotes.
            if (value instanceof String) {
                output = (String) value;
            } else {
                output = mapper.writeValueAsString(value);
            }
            Log.d(TAG, output);
            pluginData.setResultData(output);
        } catch (Exception e) {
            Log.e(TAG, "데이터 전송: ", e);
            pluginData.setError("데이터 전송: ");
        }
    }

    protected String getJsonData(Object value) {
        String json = "";
        try {
            json = mapper.writeValueAsString(value);
        } catch (Exception e) {
            Log.e(TAG, "JSON Parsing Error", e);
        }
        return json;
    }
}
