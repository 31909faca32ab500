/*
 * Tests the Authentication plugin's token handling for hub1 through bridge calls.
 */
package calsator.client.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebView;

import calsator.client.core.CalsaTor;

import org.json.JSONArray;
import org.junit.Test;

public class AuthenticationPluginTest extends PluginTest {

    @Test
    public void loginStoresAndLogoutRemovesTheHubToken() throws Exception {
        WebView view = start();
        // A login with a wrong password answers E22004 and stores no hub1 token.
        call(view, "c1", "Authentication", "login", request("login", "{\"userId\":\"tester\",\"password\":\"wrong\"}"));
        assertEquals("E22004", answer(view, "c1")[0]);
        assertNull(CalsaTor.get().auth().getAuthToken("hub1"));

        call(view, "c2", "Authentication", "doLogin", request("login", "{\"userId\":\"tester\",\"password\":\"tester123\"}"));
        // The token sits at message.payload.authToken in the first element of the answer's result
        // array, and doLogin stores that same token.
        String token = new JSONArray(answer(view, "c2")[1]).getJSONObject(0).getJSONObject("message").getJSONObject("payload").getString("authToken");
        assertEquals(token, CalsaTor.get().auth().getAuthToken("hub1"));

        call(view, "c3", "Authentication", "doLogout", request("logout", "{}"));
        assertEquals("S00000", answer(view, "c3")[0]);
        assertNull(CalsaTor.get().auth().getAuthToken("hub1"));
        // Once logged out, logout answers E22004.
        call(view, "c4", "Authentication", "logout", request("logout", "{}"));
        assertEquals("E22004", answer(view, "c4")[0]);
    }
}
