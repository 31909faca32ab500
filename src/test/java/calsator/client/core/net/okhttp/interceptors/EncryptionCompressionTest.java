/*
 * Tests that login and a configuration update still succeed once the server's operations requests
 * use encryption and compression. It turns both on in server.properties, enables them in the
 * client's preConfiguration with deflate for responses, and then runs RequestLoginAction followed
 * by UpdateConfigurationAction.
 */
package calsator.client.core.net.okhttp.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import calsator.client.actionflow.action.RequestLoginAction;
import calsator.client.actionflow.action.UpdateConfigurationAction;
import calsator.client.configuration.PreConfig;
import calsator.client.core.CalsaTor;
import calsator.client.util.CalsaTorUtils;
import calsator.client.util.JsonUtils;

import com.wellania.htccprm.AppTest;

import org.junit.Test;

public class EncryptionCompressionTest extends AppTest {

    /** The stand-in now takes only encrypted, compressed operations requests. */
    @Test
    public void loginRunsThroughKeyExchangeWithEncryptedCompressedBodies() throws Exception {
        start();
        // The token held before login is kept so the test can show that login replaced it.
        String token = CalsaTor.get().auth().getAuthToken("operations");
        replace(data.resolve("server.properties"), "networkEncryption=false", "networkEncryption=true");
        replace(data.resolve("server.properties"), "networkCompression=false", "networkCompression=true");
        replace(data.resolve("configuration.json"), "1767225600000", "1767225700000");
        replace(data.resolve("configuration.json"), "15000", "20000");
        String preConfiguration = CalsaTorUtils.readConfigFileString(activity, "preConfiguration.json")
                .replace("\"enabled\": false", "\"enabled\": true")
                .replace("\"responseCompression\": \"gzip\"", "\"responseCompression\": \"deflate\"");
        // The changed preConfiguration takes effect only once it is set on CalsaTor, before the
        // actions run.
        CalsaTor.get().preConfig().setJson(JsonUtils.unmarshal(preConfiguration, PreConfig.class));

        // Login must come first, since the update reads the configuration after it. The timeout of
        // 20000 proves the update went through.
        run(RequestLoginAction.class);
        run(UpdateConfigurationAction.class);

        assertNull(dialog());
        assertNotEquals(token, CalsaTor.get().auth().getAuthToken("operations"));
        assertEquals(20000, CalsaTor.get().config().json().getLauncher().getNetworkTimeout());
    }
}
