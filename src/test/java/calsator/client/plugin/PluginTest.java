package calsator.client.plugin;

import com.wellania.htccprm.AppTest;

import android.webkit.WebView;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plugin tests: the page's replies as the bridge (common/hone.js) reads them. */
public abstract class PluginTest extends AppTest {
    private static final Pattern REPLY = Pattern.compile("hone\\.callFromNative\\('(\\w+)',\"(.*?)\",'(.*)', (true|false)\\)");

    /** A call's parameter for the hub target hub1: the service and the message's payload. */
    public static String request(String service, String payload) {
        return "{\"context\":{\"targetName\":\"hub1\",\"serviceName\":\"" + service + "\"},\"message\":{\"header\":{},\"payload\":" + payload + "}}";
    }

    /** The latest reply to callbackId as {code, decoded data, keepAlive}. */
    public static String[] answer(WebView view, String callbackId) {
        Matcher m = REPLY.matcher(reply(view, callbackId));
        if (!m.matches()) {
            throw new AssertionError(m);
        }
        try {
            return new String[]{m.group(1), URLDecoder.decode(m.group(3), "UTF-8"), m.group(4)};
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** The last reply of a call that succeeded with this data. */
    public static String[] ok(String data) {
        return new String[]{PluginData.PLUGIN_SUCCESS, data, "false"};
    }

    /** The reply of a call that failed with this code and message. */
    public String[] error(String code, int message) {
        return new String[]{code, "[{\"message\":\"" + activity.getString(message) + "\"}]", "false"};
    }
}
