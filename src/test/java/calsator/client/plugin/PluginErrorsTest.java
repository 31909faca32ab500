/*
 * Checks the error replies common to all plugins: an unknown plugin (which also raises an alert),
 * an unknown action, malformed JSON parameters, a denied runtime permission answered through
 * PermissionActivity, and a call with callback id "null", which gets no reply while its action
 * still runs.
 */
package calsator.client.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import calsator.android.core.R;
import calsator.client.permission.PermissionActivity;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The errors every plugin shares, from PluginService and PluginBase. */
public class PluginErrorsTest extends PluginTest {

    @Test
    public void unknownPluginActionAndBadJson() throws Exception {
        WebView view = start();
        // No plugin is named "Nothing", so the call is answered E22002 and an alert names the
        // plugin in lower case.
        call(view, "c1", "Nothing", "get");
        String message = URLEncoder.encode("[" + JSONObject.quote(activity.getString(R.string.plugin_invalid_action)) + "]", "UTF-8");
        // This reply quotes the callback id in single quotes, which REPLY in PluginTest does not
        // accept, so the raw script is matched. The data is the message as a JSON array,
        // URL-encoded.
        waitFor(() -> scripts(view).contains("hone.callFromNative('E22002','c1','" + message + "',false)"));
        assertEquals(String.format(activity.getString(R.string.config_not_found_plugin), "nothing"), dialogText(dialog()));

        call(view, "c2", "Preference", "nothing");
        // A known plugin with an unknown action also answers E22002.
        assertArrayEquals(error("E22002", R.string.plugin_invalid_action), answer(view, "c2"));
        call(view, "c3", "SQLite", "executeSqlBatch", "notes", "[\"unclosed");
        // An unterminated JSON array in a SQL batch and an unparsable Network parameter both
        // answer E22004 with the JSON parse message.
        assertArrayEquals(error("E22004", R.string.plugin_json_parse_error), answer(view, "c3"));
        call(view, "c4", "Network", "doPost", "{context:");
        assertArrayEquals(error("E22004", R.string.plugin_json_parse_error), answer(view, "c4"));
    }

    @Test
    public void aDeniedPermissionAnswersE22006() {
        WebView view = start();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With CAMERA denied, the plugin starts PermissionActivity instead of the camera; that
        // intent is taken from the activity's started list.
        call(view, "c1", "Camera", "takePicture", "80", "20", "20", "camera", "file");
        Intent asked = shadowOf(activity).getNextStartedActivity();
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
        // Only CAMERA is denied. Pressing the dialog's negative button then finishes
        // PermissionActivity and answers the call E22006.
        permissions.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(permissions.isFinishing());
        assertArrayEquals(error("E22006", R.string.plugin_permission_error), answer(view, "c1"));
    }

    @Test
    public void aNullCallbackIdGetsNoReply() {
        WebView view = start();
        int replies = scripts(view).size();
        // The "null" call's set still takes effect, since c1 reads "red". Exactly one new script
        // appears, c1's reply.
        call(view, "null", "Preference", "set", "color", "red");
        call(view, "c1", "Preference", "get", "color", "blue");
        assertArrayEquals(ok("[\"red\"]"), answer(view, "c1"));
        assertEquals(replies + 1, scripts(view).size());
    }
}
